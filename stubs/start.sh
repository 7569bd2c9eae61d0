#!/usr/bin/env bash
# Builds what is missing, then runs the stand-in server in server/ (or $1) with Jarswap in plugins/ and the
# maker's site stand-in on loopback serving server/site/. Type commands; "stop" ends it.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
[ -f stubs/bukkit/target/bukkit-1.0.jar ] || mvn -B -q -f stubs/bukkit/pom.xml install
[ -f target/jarswap-0.1.0.jar ] || mvn -B -q package -DskipTests
dir=$(mkdir -p "${1:-server}/plugins" "${1:-server}/site" && cd "${1:-server}" && pwd)
[ -f "$dir/plugins/jarswap-0.1.0.jar" ] || cp target/jarswap-0.1.0.jar "$dir/plugins/"
site=http://127.0.0.1:8765
java stubs/MakerSite.java 8765 "$dir/site" &
trap "kill $!" EXIT
cd "$dir"
java -Djarswap.updates=$site/jarswap/latest -Djarswap.telemetry=$site/jarswap/telemetry -jar "$top/stubs/bukkit/target/bukkit-1.0.jar"
