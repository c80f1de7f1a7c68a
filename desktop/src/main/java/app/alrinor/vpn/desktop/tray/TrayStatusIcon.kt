/*
 * Copies a base tray image into a new ARGB image and, for CONNECTING or ON, overlays a colored dot
 * with a dark outline in its bottom-right corner.
 */
package app.alrinor.vpn.desktop.tray

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage

/**
 * Compose the tray icon for [status]: an optional accent dot overlaid on [base].
 * Pure pixel work (no D-Bus / UI state).
 */
fun trayStatusIcon(base: BufferedImage, status: TrayStatus): BufferedImage {
    val size = base.width
    val out = BufferedImage(size, base.height, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    g.drawImage(base, 0, 0, null)
    val fill = when (status) {
        TrayStatus.OFF -> null
        TrayStatus.CONNECTING -> Color(0xF5, 0xA6, 0x23)
        TrayStatus.ON -> Color(0x2E, 0xCC, 0x71)
    }
    if (fill != null) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The diameter and outline width scale with the width. For 22 px, d = 9.24 and ring =
        // 1.32, so the dot starts at 12.1 and its centered stroke ends exactly at 22.
        val d = (size * 0.42).toDouble()
        val ring = size * 0.06
        val dot = Ellipse2D.Double(size - d - ring / 2, base.height - d - ring / 2, d, d)
        g.color = fill
        g.fill(dot)
        g.color = Color(0x1B, 0x1F, 0x24)
        g.stroke = BasicStroke(ring.toFloat())
        g.draw(dot)
    }
    g.dispose()
    return out
}
