#!/usr/bin/env bash
# Starts the game in MicroEmulator.
#   bash run.sh       one phone
#   bash run.sh two   two phones, linked over BlueCove's emulated Bluetooth server on loopback
# Without a display it starts Xvfb on :99 first.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1024x768x24 -nolisten tcp & sleep 1
  export DISPLAY=:99
fi
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=18090 -Djava.rmi.server.hostname=127.0.0.1"
phone() {
  java $BT -cp "$CP" org.microemu.app.Main --id "$1" com.nokia.mid.appl.bluetooth.GameMIDlet --propertiesjad GameMIDlet.jad
}
if [ "$1" != two ]; then
  phone phoneA
  exit
fi
printf 'deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n' > target/emu.properties
java -Djava.rmi.server.hostname=127.0.0.1 -Dbluecove.emulator.properties=target/emu.properties \
  -cp "$CP" com.intel.bluetooth.emu.EmuServer --port 18090 & server=$!
trap 'kill $server' EXIT
sleep 2
phone phoneA & phone phoneB
wait
