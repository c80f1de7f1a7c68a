#!/bin/sh
# Starts the tray watcher stand-in (stubs/src/main/kotlin/app/alrinor/vpn/stubs/tray/TrayWatcherStub.kt), the
# host a desktop panel would provide, on a session D-Bus, so that the GUI's Linux tray (ALRINOR_TRAY=sni) can register.
# Usage (builds the stubs module once if its classes are missing; BUILD_SUFFIX=-x uses stubs/target-x):
#   eval "$(stubs/tray.sh start)"   a session bus (unless DBUS_SESSION_BUS_ADDRESS is set) and the watcher, in the
#                                   background; prints export DBUS_SESSION_BUS_ADDRESS=… and how to stop both
#   stubs/tray.sh                   the same in the foreground, reading list / click <label-or-id> / activate on stdin
#   stubs/tray.sh list | click <label-or-id> | activate     one command against the running watcher (exit 1: failed)
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT="$ROOT/stubs/target${BUILD_SUFFIX:-}"
MAIN=app.alrinor.vpn.stubs.tray.TrayWatcherStubKt
if [ ! -f "$OUT/tray.classpath" ] || [ ! -f "$OUT/classes/app/alrinor/vpn/stubs/tray/TrayWatcherStubKt.class" ]; then
    mvn -B -q -f "$ROOT/pom.xml" -pl stubs compile dependency:build-classpath -Dbuild.suffix="${BUILD_SUFFIX:-}" \
        -DincludeScope=runtime -Dmdep.outputFile="$OUT/tray.classpath" >&2
fi
CP="$OUT/classes:$(cat "$OUT/tray.classpath")"
case "${1:-serve}" in
serve|start) ;;
*) [ -n "$DBUS_SESSION_BUS_ADDRESS" ] || { echo "tray.sh: DBUS_SESSION_BUS_ADDRESS is not set" >&2; exit 1; }
   exec java -cp "$CP" "$MAIN" "$@" ;;
esac
BUS_PID=
if [ -z "$DBUS_SESSION_BUS_ADDRESS" ]; then
    command -v dbus-daemon >/dev/null || { echo "tray.sh: dbus-daemon missing - apt-get install -y dbus" >&2; exit 1; }
    BUS=$(dbus-daemon --session --fork --print-address=1 --print-pid=1)
    DBUS_SESSION_BUS_ADDRESS=$(echo "$BUS" | sed -n 1p)
    BUS_PID=$(echo "$BUS" | sed -n 2p)
fi
export DBUS_SESSION_BUS_ADDRESS
echo "export DBUS_SESSION_BUS_ADDRESS='$DBUS_SESSION_BUS_ADDRESS'"
[ "${1:-serve}" = start ] || exec java -cp "$CP" "$MAIN"
LOG="$OUT/tray.log"
java -cp "$CP" "$MAIN" </dev/null >"$LOG" 2>&1 &
PID=$!
i=0
until grep -q "tray watcher ready" "$LOG" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -gt 300 ] || ! kill -0 $PID 2>/dev/null; then
        echo "tray.sh: the watcher did not start, see $LOG" >&2; kill $PID $BUS_PID 2>/dev/null; exit 1
    fi
    sleep 0.1
done
echo "# tray watcher: pid $PID, log $LOG; stop with: kill $PID $BUS_PID"
