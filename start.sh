#!/usr/bin/env bash
# Starts the Eclipse workbench on $DISPLAY with the plug-in and the stand-ins of stubs/, on a fresh
# workspace, and the stand-in web app server on 127.0.0.1 port 80 (its log: target/webapp-server.log).
# Arguments are JVM options that override the stand-ins' settings, for example
#   bash start.sh -Ddbgtrc.devices=0x20A5 "-Dccstudio.selectedThreads=XDS110_0/Cortex_M4_0"
# Run `mvn package` first.
cd "$(dirname "$0")"
T=$PWD/target
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}

python3 -m http.server 80 --bind 127.0.0.1 --directory stubs >"$T/webapp-server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT

# Jars with a Bundle-SymbolicName are bundles; the rest (batik) go on the class path, and the
# framework exports their packages and stands for the batik bundle. felix.scr must be started.
BUNDLES=reference:file:$T/com.ti.dbgtrc.webapp-1.0.0.jar
CLASSPATH=
for JAR in "$T"/bundles/*.jar; do
	if ! unzip -p "$JAR" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName'; then
		CLASSPATH=$CLASSPATH:$JAR
	elif [[ $JAR == */org.eclipse.osgi-* ]]; then
		CLASSPATH=$JAR$CLASSPATH
	elif [[ $JAR == */org.apache.felix.scr-* ]]; then
		BUNDLES=$BUNDLES,reference:file:$JAR@start
	else
		BUNDLES=$BUNDLES,reference:file:$JAR
	fi
done

rm -rf "$T/launch"
mkdir -p "$T/launch/configuration"
cat >"$T/launch/configuration/config.ini" <<END
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles=$BUNDLES
org.osgi.framework.system.packages.extra=org.apache.batik.css.parser,org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0
org.osgi.framework.system.capabilities.extra=osgi.wiring.bundle;osgi.wiring.bundle=org.apache.batik.css;bundle-version:Version=1.18
END

"$JAVA_HOME/bin/java" -Djava.library.path="$T/native" -Ddbgtrc.dir="$T/dbgtrc/" -Ddbgtrc.devices=0x10A5 \
	"-Ddbgtrc.cores=XDS110_0/Cortex_M4_0=Cortex_M4_0,Cortex_M;XDS110_0/C28xx_CPU1=C28xx_CPU1,C28x" "$@" \
	-cp "$CLASSPATH" org.eclipse.core.runtime.adaptor.EclipseStarter \
	-configuration "$T/launch/configuration" -data "$T/launch/workspace" -consoleLog
