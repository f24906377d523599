#!/bin/sh
# Starts the box and web stand-ins, then the app under Robolectric through the Launcher, which
# types the PIN into the PIN popup, runs for the seconds given, prints what the screen shows and
# saves target/screen.png. Usage: sh stubs/start.sh [PIN] [seconds]
set -e
cd "$(dirname "$0")/.."
pin=${1:-1234}
seconds=${2:-30}
mvn -B -q test-compile
java -cp target/classes standin.StandIns 7070 7071 "$pin" &
trap 'kill $!' EXIT
mvn -B -q surefire:test -Dtest=Launcher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=7071 \
    -Dlaunch.pin="$pin" -Dlaunch.seconds="$seconds"
