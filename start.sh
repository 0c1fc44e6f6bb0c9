#!/usr/bin/env bash
# Starts the plug-in in the Eclipse 4.16 workbench of the host stand-in, talking to the MIS stand-in.
# Usage: ./start.sh   (builds what is missing; runs under xvfb-run where there is no DISPLAY)
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
if [ -z "${DISPLAY:-}" ] && [ -z "${SYVATOR_IN_XVFB:-}" ]; then
	SYVATOR_IN_XVFB=1 exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
PLUGIN_BUNDLE=$ROOT/plugin/target/classes
STUBS_JAR=$ROOT/stubs/target/host-stubs-1.0.0-SNAPSHOT.jar
BUNDLES=$ROOT/plugin/target/bundles
if [ ! -f "$PLUGIN_BUNDLE/plugin.xml" ] || [ ! -f "$STUBS_JAR" ] || [ ! -d "$BUNDLES" ]; then
	mvn -B -q install -DskipTests
fi

RUN=$ROOT/target/run
rm -rf "$RUN/configuration"
mkdir -p "$RUN/configuration" "$RUN/workspace" "$RUN/plugins"
# the launcher looks for the framework in the install area
ln -sf "$(ls "$BUNDLES"/org.eclipse.osgi-[0-9]*.jar)" "$RUN/plugins/org.eclipse.osgi_3.15.300.jar"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -cp "$STUBS_JAR" ch.syvator.stub.mis.MisServer "$PORT" "$ROOT/stubs/data/mis.xml" > "$RUN/mis.log" 2>&1 &
MIS_PID=$!
trap 'kill $MIS_PID 2>/dev/null || true' EXIT

# the Equinox configuration: every pinned bundle, the two re-wrapped ones, the host stand-in and the plug-in
bundles=""
for jar in "$BUNDLES"/*.jar "$STUBS_JAR" "$PLUGIN_BUNDLE/"; do
	case "$(basename "$jar")" in
		org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|osgi-resource-locator-*) level="@2:start" ;;
		org.eclipse.core.runtime-*) level="@start" ;;
		*) level="" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$level"
done
cat > "$RUN/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.startLevel=6
eclipse.application=ch.syvator.application.app
INI

status=23
while [ "$status" = 23 ]; do
	set +e
	java -Dmis.Url="http://localhost:$PORT" -jar "$BUNDLES"/org.eclipse.equinox.launcher-*.jar \
		-install "$RUN" -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog "$@"
	status=$?
	set -e
done
exit $status
