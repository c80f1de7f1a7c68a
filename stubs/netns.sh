#!/bin/sh
# Makes the network namespace a run starts the tunnel service in (loopback only, its own resolv.conf), or removes it,
# with its companion <ns>-node: the far end of the engine stand-ins' tunnel (STUB_NODE_NETNS), holding 198.18.0.1.
# Usage: stubs/netns.sh [up|down]; the namespace is ALRINOR_NETNS, else alrinor-test. Then: ip netns exec <ns> <cmd>.
set -e
NS=${ALRINOR_NETNS:-alrinor-test}
command -v ip >/dev/null || { echo "netns.sh: ip(8) missing - apt-get install -y iproute2" >&2; exit 1; }
case "${1:-up}" in
up)
    for n in "$NS" "$NS-node"; do
        ip netns list | grep -qx "$n\( .*\)\?" || ip netns add "$n"
        ip -n "$n" link set lo up
    done
    ip -n "$NS-node" address replace 198.18.0.1/32 dev lo
    mkdir -p "/etc/netns/$NS"
    echo "nameserver 127.0.0.1" > "/etc/netns/$NS/resolv.conf"
    echo "$NS" ;;
down)
    pids=$(ip netns pids "$NS" 2>/dev/null || true)
    [ -z "$pids" ] || echo "netns.sh: still running in $NS: $pids" >&2
    ip netns del "$NS" 2>/dev/null || true
    ip netns del "$NS-node" 2>/dev/null || true
    rm -rf "/etc/netns/$NS" ;;
*)
    echo "usage: $0 [up|down]" >&2; exit 2 ;;
esac
