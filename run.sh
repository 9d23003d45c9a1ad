#!/usr/bin/env bash
# Starts the game in MicroEmulator.
#   bash run.sh       one phone
#   bash run.sh two   two phones, linked over BlueCove's emulated Bluetooth server on loopback,
#                     each with its own user.home (record stores) under target/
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
  java $BT "${@:2}" -cp "$CP" org.microemu.app.Main --id "$1" com.nokia.mid.appl.bluetooth.GameMIDlet --propertiesjad GameMIDlet.jad
}
if [ "$1" != two ]; then
  phone phoneA
  exit
fi
printf 'deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\ndurationLIAC=60\n' > target/emu.properties
mkdir -p target/phoneA/.microemulator target/phoneB/.microemulator
# MicroEmulator reads its window position from config2.xml: phoneB opens beside phoneA
[ -f target/phoneB/.microemulator/config2.xml ] || echo '<config><windows><main><x>240</x><y>0</y></main></windows></config>' > target/phoneB/.microemulator/config2.xml
java -Djava.rmi.server.hostname=127.0.0.1 -Dbluecove.emulator.properties=target/emu.properties \
  -cp "$CP" com.intel.bluetooth.emu.EmuServer --port 18090 & server=$!
trap 'kill $server' EXIT
sleep 2
phone phoneA -Duser.home="$PWD/target/phoneA" & phone phoneB -Duser.home="$PWD/target/phoneB"
wait
