#!/usr/bin/env bash
# Starts the Bukkit stand-in server in server/ (or $1) with Jarswap in plugins/, and the maker's site
# stand-in on loopback serving server/site/; builds what is missing first. Type commands; "stop" ends it.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
[ -f stubs/bukkit/target/bukkit-1.0.jar ] || mvn -B -q -f stubs/bukkit/pom.xml install
[ -f target/jarswap-0.1.0.jar ] || mvn -B -q package -DskipTests
dir=$(mkdir -p "${1:-server}/plugins" "${1:-server}/site" && cd "${1:-server}" && pwd)
[ -f "$dir/plugins/jarswap-0.1.0.jar" ] || cp target/jarswap-0.1.0.jar "$dir/plugins/"
port=${MAKERSITE_PORT:-8765}
java stubs/MakerSite.java "$port" "$dir/site" &
site=$!
trap 'kill $site' EXIT
cd "$dir"
java -Djarswap.updates="http://127.0.0.1:$port/jarswap/latest" -Djarswap.telemetry="http://127.0.0.1:$port/jarswap/telemetry" \
  -jar "$top/stubs/bukkit/target/bukkit-1.0.jar"
