package app.alrinor.vpn.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Color

/** Sets the AWT window and its content pane to the background color of the current theme. */
fun applyWindowBackground(darkTheme: Boolean, windowScope: FrameWindowScope) {
    runCatching {
        // These are Long literals because 0xFF04070E is above Int.MAX_VALUE; toInt() keeps the
        // same 32 bits.
        val argb = if (darkTheme) 0xFF04070EL else 0xFFF2F5FAL
        // hasalpha is false, so the color is always opaque.
        val awtBackground = Color(argb.toInt(), false)
        windowScope.window.background = awtBackground
        windowScope.window.contentPane.background = awtBackground
    }
}
