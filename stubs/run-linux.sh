#!/bin/sh
# Runs the program for real on Linux, as root, all inside one network namespace (stubs/netns.sh): the backend
# stand-in, the tunnel service (--service, engine stand-ins), Xvfb, the tray watcher stand-in and the GUI. Its companion
# namespace $ALRINOR_NETNS-node is the far end of the engines' tunnel and answers the egress probe on :443.
# Usage: stubs/run-linux.sh up | down | ns <command…> (runs a command in the namespace).
# Settings: ALRINOR_NETNS (alrinor-test), BUILD_SUFFIX, PORT (8787), DISPLAY_NUM (99), RUN (/tmp/alrinor-run: logs,
# pids, control file, the GUI's HOME). Needs iproute2, python3, xvfb, dbus and a JDK 17.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd); cd "$ROOT"
NS=${ALRINOR_NETNS:-alrinor-test}; PORT=${PORT:-8787}; D=${DISPLAY_NUM:-99}; RUN=${RUN:-/tmp/alrinor-run}; S=${BUILD_SUFFIX:-}
NODE=$NS-node; export ALRINOR_NETNS="$NS"
ns() { ip netns exec "$NS" "$@"; }
case "${1:-up}" in
up) [ $# -eq 0 ] || shift ;;
ns) shift; [ -f "$RUN/bus.env" ] && . "$RUN/bus.env"; export DISPLAY=:$D; exec ip netns exec "$NS" "$@" ;;
down)
    for pid in $(ip netns pids "$NS" 2>/dev/null) $(ip netns pids "$NODE" 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
    sleep 2; rm -f "$RUN"/*.pid "$RUN/bus.env"; exec stubs/netns.sh down ;;
*) echo "usage: $0 up | down | ns <command…>" >&2; exit 2 ;;
esac
mkdir -p "$RUN/home"
[ -f "$RUN/classpath" ] || mvn -B -q compile dependency:build-classpath -pl desktop -am \
    -Dbuild.suffix="$S" -Dmdep.outputFile="$RUN/classpath" >&2
CP="desktop/target$S/classes:$(cat "$RUN/classpath")"
stubs/netns.sh up >/dev/null
bg() { name=$1; shift; ip netns exec "$NS" "$@" >"$RUN/$name.log" 2>&1 & echo $! >"$RUN/$name.pid"; }
wait_for() { i=0; until grep -q "$2" "$RUN/$1.log" 2>/dev/null; do i=$((i + 1)); [ $i -lt 300 ] || { echo "$1 did not start: $RUN/$1.log" >&2; exit 1; }; sleep 0.2; done; }
URL=http://127.0.0.1:$PORT/
bg backend java -cp "$CP" app.alrinor.vpn.stubs.BackendStubKt --port "$PORT" --data "$RUN/backend"
# The egress probe's host (ALRINOR_EGRESS_HOSTS), reached through the tunnel, gets a TLS alert back on :443, as any
# TLS server would answer.
ip netns exec "$NODE" python3 -c "import socket
s = socket.create_server(('198.18.0.1', 443))
while True:
    c, _ = s.accept(); c.recv(512); c.sendall(bytes([21, 3, 3, 0, 2, 2, 40])); c.close()" >"$RUN/tls.log" 2>&1 &
bg service env ALRINOR_NATIVE_DIR="$ROOT/stubs/engines" ALRINOR_API_BASE_URL="$URL" STUB_NODE_NETNS="$NODE" \
    java -Dalrinor.control.file="$RUN/control.json" -cp "$CP" app.alrinor.vpn.desktop.MainKt --service
bg xvfb Xvfb ":$D" -screen 0 1280x1024x24 -nolisten tcp
ns env BUILD_SUFFIX="$S" stubs/tray.sh start | grep '^export' >"$RUN/bus.env"
. "$RUN/bus.env"
wait_for service "control server listening"
bg gui env DISPLAY=":$D" HOME="$RUN/home" XDG_DATA_HOME= ALRINOR_TRAY=sni ALRINOR_API_BASE_URL="$URL" \
    ALRINOR_EGRESS_HOSTS=198.18.0.1 ALRINOR_DIRECT_DNS=127.0.0.1 \
    java -Duser.home="$RUN/home" -Dalrinor.control.file="$RUN/control.json" -cp "$CP" app.alrinor.vpn.desktop.MainKt "$@"
echo "up in $NS: logs in $RUN; stubs/run-linux.sh ns stubs/tray.sh list | click Connect; stubs/run-linux.sh down"
