#!/usr/bin/env bash
# Starts Mapy v hrsti in the MicroEmulator window, with the stand-in servers of stubs/ behind the
# JVM's proxy setting (the MIDlet's URLs stay as written). The servers stop when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
PORT="${MAPY_STUBS_PORT:-8780}"
java -cp target/mapy-stubs.jar stubs.StubServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -cp "$(cat target/classpath.txt):target/mapy-stubs.jar" org.microemu.app.Main \
  --appclasspath target/mapy.jar --propertiesjad target/mapy.jad mapy.Mapy
