/*
 * Starts one Equinox framework per JVM and installs every class path entry that is an OSGi bundle,
 * so platform code behaves as it does in the workbench. Boot delegation sends class loads to the
 * application class path, and getBundle maps a class back to its bundle by comparing the class's
 * code source with the bundle's install location. start must run first, because getBundle returns
 * empty until context is set.
 */
package com.ti.dbgtrc.webapp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs the bundles of the test class path, the plug-in among them, in an Equinox framework, so
 * that Platform, the Activator and FileLocator work as in the workbench. All classes come from
 * the class path (boot delegation), and FrameworkUtil finds a class's bundle through this helper.
 */
public class EquinoxRunner implements FrameworkUtilHelper {
	
	/**
	 * Set once start has launched the framework; getBundle treats null as not running.
	 */
	private static BundleContext context;
	
	/**
	 * Synchronized and returns at once when context is set, so concurrent or repeated calls launch
	 * only one framework.
	 */
	static synchronized void start() throws Exception {
		if(context != null) {
			return;
		}
		Map<String, String> config = new HashMap<String, String>();
		// Fresh temporary folders for bundle storage and the instance area, so runs share no
		// state.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("equinox").toString());
		config.put("osgi.instance.area", Files.createTempDirectory("workspace").toUri().toString());
		// Boot delegation for every package, with the application loader as parent, makes bundles
		// load classes from the class path.
		config.put("org.osgi.framework.bootdelegation", "*");
		config.put("osgi.parentClassloader", "app");
		// Extra packages and capabilities that let bundles needing the Batik CSS parser or SVG
		// images resolve.
		config.put("org.osgi.framework.system.packages.extra", "org.apache.batik.css.parser,org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0");
		config.put("org.osgi.framework.system.capabilities.extra", "osgi.wiring.bundle;osgi.wiring.bundle=org.apache.batik.css;bundle-version:Version=1.18,eclipse.swt;image.format=svg");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		
		List<Bundle> bundles = new ArrayList<Bundle>();
		for(String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			if(isBundle(file)) {
				// A reference: location installs the entry in place, and getBundle relies on this
				// same prefix.
				bundles.add(context.installBundle("reference:" + file.toURI()));
			}
		}
		for(Bundle bundle : bundles) {
			try {
				// Fragments cannot be started; they attach to their host instead.
				if(bundle.getHeaders().get("Fragment-Host") == null) {
					bundle.start();
				}
			}catch(BundleException e) {
				// Bundles that need a running application, such as org.eclipse.help, stay stopped
			}
		}
	}
	
	/**
	 * Folders count when they hold a manifest; jars need a Bundle-SymbolicName, and the
	 * framework's own jar is skipped because it already runs as the system bundle. A file that is
	 * not a zip makes JarFile throw, which fails start.
	 */
	private static boolean isBundle(File file) throws Exception {
		if(file.isDirectory()) {
			return new File(file, "META-INF/MANIFEST.MF").exists();
		}
		try(JarFile jar = new JarFile(file)) {
			return jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null
					&& !file.getName().startsWith("org.eclipse.osgi-");
		}
	}
	
	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// Returns empty for classes without a code source, such as those from the boot loader.
		if(context == null || classFromBundle.getProtectionDomain().getCodeSource() == null) {
			return Optional.empty();
		}
		String location = "reference:" + classFromBundle.getProtectionDomain().getCodeSource().getLocation();
		return Arrays.stream(context.getBundles()).filter(bundle -> bundle.getLocation().equals(location)).findFirst();
	}
}
