/*
 * Lists the underlay's link kind, with NONE used when offline.
 */
package app.alrinor.vpn.net

enum class NetworkTransport { NONE, WIFI, CELLULAR, ETHERNET, OTHER }
