/*
 * Integer codes identifying two proxy engines, sing-box as 1 and Xray as 2.
 */
package app.alrinor.vpn.vpn

object ProxyEngines {
    const val XRAY_CORE = 2
    const val SING_BOX = 1
}
