/*
 * Tests the Cloud Trace menu end to end inside a running Equinox framework. Each test sets the
 * device list and the selected debug threads as system properties, rebuilds the items through a
 * RecordingMenu, and compares a bracketed text rendering of the tree. Choosing an entry finds its
 * action by label among the latest items and runs it, and RecordingMenu keeps the URL, title and
 * tooltip that would have been opened. The framework, dbgtrc.dir and the core table are set up
 * once for the whole class, and the debug flag is reset before every test.
 */
package com.ti.dbgtrc.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.json.JSONException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu as the workbench builds it, against the stand-ins of stubs/: the dbgtrc folder copied
 * to target/dbgtrc, the native library's settings and the selected threads as system properties.
 */
public class CloudTraceMenuContributionTest {
	
	/**
	 * Full path names of two debug threads, used both as selected threads and as keys in the
	 * dbgtrc.cores table.
	 */
	private static final String M4 = "XDS110_0/Cortex_M4_0";
	private static final String C28 = "XDS110_0/C28xx_CPU1";
	
	/**
	 * Records what a chosen entry opens, where the workbench would show the view.
	 */
	static class RecordingMenu extends CloudTraceTopMenuContribution {
		String opened;
		
		@Override
		protected Object openView(String url, String title, String tooltip) {
			// Joins the three arguments with " | ", e.g.
			// "localhost/webapp/index.html?useCase=overview | Overview | null"; each chosen entry
			// overwrites the previous record.
			opened = url + " | " + title + " | " + tooltip;
			// Returns null where the workbench would return a view, so nothing is shown.
			return null;
		}
	}
	
	private RecordingMenu menu;
	private IContributionItem[] items;
	
	@BeforeClass
	public static void startPlatform() throws Exception {
		// EquinoxRunner.start returns at once if a framework is already running, so repeated calls
		// do not start a second one.
		EquinoxRunner.start();
		// The trailing separator lets file names be appended directly, as the backup path in the
		// debug test does.
		System.setProperty("dbgtrc.dir", new File("target/dbgtrc").getAbsolutePath() + File.separator);
		// Each ';'-separated pair maps a thread's full path name to "coreName,coreType", e.g.
		// Cortex_M4_0 and Cortex_M, which later show up as the coreName and coreType URL
		// parameters.
		System.setProperty("dbgtrc.cores", M4 + "=Cortex_M4_0,Cortex_M;" + C28 + "=C28xx_CPU1,C28x");
	}
	
	@Before
	public void createMenu() {
		// _debug is static, so without this reset the debug test would leave it on for every later
		// test.
		CloudTraceMenuContribution._debug = false;
		menu = new RecordingMenu();
	}
	
	/**
	 * Sets both properties, rebuilds the menu and keeps the items for choose, so choose always
	 * acts on the most recent build.
	 */
	private String show(String devices, String threads) {
		setting("dbgtrc.devices", devices);
		setting("ccstudio.selectedThreads", threads);
		items = menu.getContributionItems();
		return render(items);
	}
	
	private static void setting(String key, String value) {
		// A null value removes the property, which gives the no-device or no-selection case rather
		// than an empty string.
		if(value == null) {
			System.clearProperty(key);
		}else {
			System.setProperty(key, value);
		}
	}
	
	/**
	 * Renders a submenu as its text directly followed by its own bracketed items, e.g.
	 * "Analysis[Function Profile, Bus Log]"; every other item is cast to ActionContributionItem.
	 */
	private static String render(IContributionItem[] items) {
		return Arrays.stream(items).map(item -> item instanceof MenuManager
				? ((MenuManager) item).getMenuText() + render(((MenuManager) item).getItems())
				: ((ActionContributionItem) item).getAction().getText())
				.collect(Collectors.joining(", ", "[", "]"));
	}
	
	private String choose(String label) {
		// A label missing from the last build makes find return null, so this line then throws a
		// NullPointerException.
		find(items, label).getAction().run();
		return menu.opened;
	}
	
	/**
	 * Depth-first: a submenu's items are searched before the siblings after it, and the first
	 * match wins.
	 */
	private static ActionContributionItem find(IContributionItem[] items, String label) {
		for(IContributionItem item : items) {
			if(item instanceof MenuManager) {
				ActionContributionItem found = find(((MenuManager) item).getItems(), label);
				if(found != null) {
					return found;
				}
			}else if(((ActionContributionItem) item).getAction().getText().equals(label)) {
				return (ActionContributionItem) item;
			}
		}
		return null;
	}
	
	@Test
	public void menuListsEnabledEntriesForHostDeviceAndSelectionByPriority() {
		// With no thread selected, device 0x10A5 gives six top-level rows, with two entries nested
		// under Analysis.
		assertEquals("[Memory Trace, Trace Log, DeviceA Power, Trace Overview, Analysis[Function Profile, Bus Log], Release Notes]",
				show("0x10A5", null));
	}
	
	@Test
	public void submenuHoldsItsEntriesOnceAcrossRebuilds() {
		show("0x10A5", null);
		// The second build on the same instance must still hold each submenu entry exactly once.
		assertTrue(show("0x10A5", null).contains("Analysis[Function Profile, Bus Log]"));
	}
	
	@Test
	public void entryOpensItsWebAppWithCoreUseCaseAndArgs() {
		show("0x10A5", M4);
		assertEquals("localhost/webapp/index.html?coreName=Cortex_M4_0&coreType=Cortex_M&useCase=memory&depth=4 | Memory | " + M4,
				choose("Memory Trace"));
		// Bus Log puts its own mode=bus ahead of the core parameters, while Memory Trace appends
		// useCase and its args after them; the tooltip is the thread's full path name.
		assertEquals("localhost/webapp/index.html?mode=bus&coreName=Cortex_M4_0&coreType=Cortex_M | Bus | " + M4, choose("Bus Log"));
	}
	
	@Test
	public void selectionAddsItsCoreRowsAndSeveralThreadsEmptyTheMenu() {
		// Selecting the M4 thread adds M4 Core Trace and Cache Analysis, the C28 thread adds C28x
		// Profile, and two threads at once give no items.
		assertEquals("[Memory Trace, Trace Log, DeviceA Power, Trace Overview, M4 Core Trace, Analysis[Function Profile, Bus Log, Cache Analysis], Release Notes]",
				show("0x10A5", M4));
		assertEquals("[Memory Trace, Trace Log, DeviceA Power, Trace Overview, C28x Profile, Analysis[Function Profile, Bus Log], Release Notes]",
				show("0x10A5", C28));
		assertEquals("[]", show("0x10A5", M4 + ";" + C28));
	}
	
	@Test
	public void debugModeDumpsTheConfigAndBacksUpTheMergedDatabase() throws Exception {
		File backup = new File(System.getProperty("dbgtrc.dir") + "usecasedb.sqlite3.bak");
		// Removes any backup left from an earlier run, so the later check proves this run wrote
		// it.
		backup.delete();
		PrintStream out = System.out;
		ByteArrayOutputStream dumps = new ByteArrayOutputStream();
		// Captures System.out; the finally block restores it even when an assertion inside fails.
		System.setOut(new PrintStream(dumps, true));
		try {
			show("0x10A5", null);
			// With _debug off, building the menu prints nothing and writes no backup.
			assertEquals("", dumps.toString());
			assertFalse(backup.exists());
			
			CloudTraceMenuContribution._debug = true;
			show("0x10A5", null);
		}finally {
			System.setOut(out);
		}
		assertTrue(dumps.toString().contains("Features:\n{\n  feature: releasenotes"));
		assertTrue(dumps.toString().contains("deviceName: DeviceA"));
		// Opens the backup as a SQLite database and requires the merged Memory Trace row with its
		// depth=4 args.
		try(Statement stmt = DriverManager.getConnection("jdbc:sqlite:" + backup).createStatement()) {
			assertTrue(stmt.executeQuery("SELECT 1 FROM MenuTable WHERE Title = 'Memory Trace' AND Args = 'depth=4'").next());
		}
	}
	
	@Test
	public void featureOfTheConfigItselfShowsForAnyDevice() {
		// With dbgtrc.devices cleared, Release Notes still comes last.
		assertTrue(show(null, null).endsWith("Release Notes]"));
	}
	
	@Test
	public void devicesPickTheirRowsUnderTheMaskFromHexAndDecimalIDsAndJsoncFiles() {
		assertEquals("[Trace Log, DeviceB Power, Trace Overview, Analysis[Function Profile], Release Notes]", show("0x20A5", null));
		// The two device IDs each pick a different set of rows from the 0x10A5 set.
		assertEquals("[Trace Log, Trace Overview, Analysis[Function Profile, Energy Trace], Release Notes]", show("0x3001", null));
	}
	
	@Test
	public void itemsCarryTheCurrentSelectionAndNoNullInTheirUrl() {
		show("0x10A5", M4);
		// The second selection replaces the first, so the item chosen afterwards carries the C28
		// core.
		show("0x10A5", C28);
		assertEquals("localhost/webapp/index.html?coreName=C28xx_CPU1&coreType=C28x&useCase=memory&depth=4 | Memory | " + C28,
				choose("Memory Trace"));
		show("0x10A5", null);
		// With no selection the URL has no core parameters and the tooltip is the text "null".
		assertEquals("localhost/webapp/index.html?useCase=overview | Overview | null", choose("Trace Overview"));
	}
	
	@Test
	public void unknownFeatureOrMenuAbortsTheInserts() throws Exception {
		// ConfigDB and FeatureRecord are inner classes, so they are created through the menu
		// instance; the config file is read before any lookup.
		CloudTraceMenuContribution.ConfigDB db = menu.new ConfigDB();
		db.cfgFile.read();
		CloudTraceMenuContribution.FeatureRecord feature = menu.new FeatureRecord();
		feature.feature = "nosuch";
		ArrayList<CloudTraceMenuContribution.FeatureRecord> features = new ArrayList<>(List.of(feature));
		Statement stmt = DriverManager.getConnection("jdbc:sqlite::memory:").createStatement();
		
		assertEquals("Invalid feature: nosuch",
				assertThrows(SQLException.class, () -> db.insertFeatures(stmt, features)).getMessage());
		
		feature.feature = "buslog";
		// Changes the parent of the record that selectFeatureApp returns, so the next insert meets
		// a menu name that does not exist.
		db.selectFeatureApp("buslog").parent = "nosuchmenu";
		assertEquals("Invalid menu: nosuchmenu",
				assertThrows(SQLException.class, () -> db.insertFeatures(stmt, features)).getMessage());
	}
	
	@Test
	public void invalidFeatureFileIsNamedInTheError() throws Exception {
		File dir = Files.createTempDirectory("AETT_ccs_features").toFile();
		File file = new File(dir, "Broken.json");
		// A device entry holding only deviceMask, which reading is expected to reject.
		Files.writeString(file.toPath(), "{ \"DeviceX\": { \"deviceMask\": \"0xFF00\" } }\n");
		
		JSONException e = assertThrows(JSONException.class, () -> menu.new FeatureFile().read(dir.getPath()));
		// The message must start with the offending file's path, followed by " : " and the
		// parser's detail.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid JSON file " + file.getPath() + " : "));
	}
}
