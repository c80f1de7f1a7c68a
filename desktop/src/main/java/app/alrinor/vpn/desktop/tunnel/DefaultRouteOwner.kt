package app.alrinor.vpn.desktop.tunnel

/**
 * The route that currently owns the machine's default route (0.0.0.0/0),
 * and the interface that would answer it.
 *
 * @property prefixLength the prefix length of the winning route.
 * @property effectiveMetric the route's effective metric.
 * @property alias the answering interface's alias.
 * @property description the answering interface's description.
 * @property addresses the addresses of the interface that would answer.
 * @property ours whether the route belongs to this app's tunnel adapter.
 */
data class DefaultRouteOwner(
    val prefixLength: Int,
    val effectiveMetric: Int,
    val alias: String,
    val description: String,
    val addresses: List<String>,
    val ours: Boolean = false,
)
