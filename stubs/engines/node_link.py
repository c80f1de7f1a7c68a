"""Part of the engine stand-ins (amneziawg, sing-box): their TUN devices, and the far end of their tunnel. The VPN node
can't be had here. With STUB_NODE_NETNS set, an engine's TUN packets come out of a TUN in that network namespace (its
default route), and what the namespace sends back goes into the engine's TUN, so traffic really passes. Unset, packets
are dropped."""
import fcntl, os, struct, subprocess

TUNSETIFF, IFF_TUN, IFF_NO_PI = 0x400454CA, 0x0001, 0x1000


def open_tun(name):
    fd = os.open("/dev/net/tun", os.O_RDWR)
    fcntl.ioctl(fd, TUNSETIFF, struct.pack("16sH22x", name.encode(), IFF_TUN | IFF_NO_PI))
    return fd


def open_node(tag):
    """The engine's end of the link: a TUN moved into STUB_NODE_NETNS, or None when the setting is absent."""
    ns = os.environ.get("STUB_NODE_NETNS")
    if not ns:
        return None
    name = f"node-{tag}"
    fd = open_tun(name)
    subprocess.run(["ip", "link", "set", "dev", name, "netns", ns], check=True)
    subprocess.run(["ip", "-n", ns, "link", "set", "dev", name, "up"], check=True)
    subprocess.run(["ip", "-n", ns, "-4", "route", "replace", "default", "dev", name], check=True)
    subprocess.run(["ip", "-n", ns, "-6", "route", "replace", "default", "dev", name], check=False,
                   stderr=subprocess.DEVNULL)
    return fd
