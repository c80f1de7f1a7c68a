/*
 * Stores ready-made composable lambdas as object fields, so callers reuse one instance rather than
 * building a new lambda on each recomposition. Three of them draw nothing and fill required slots.
 * The rest draw a header brand or icons for provider choices and mail.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsScreensKt {
  /**
   * Renders nothing, for a plain slot that must be filled but stays blank.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * The BoxScope receiver suits Box content slots; it still draws nothing.
   */
  internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {
  }

  internal val emptyContent2: @Composable () -> Unit = {
  }

  internal val headerBrandBox: @Composable BoxScope.() -> Unit = {
    HeaderBrand()
  }

  internal val googleProviderIcon: @Composable () -> Unit = {
    ProviderIcon(googleIcon)
  }

  /**
   * Unlike the Google and Telegram lambdas, this one calls YandexIcon directly instead of passing
   * a vector to ProviderIcon.
   */
  internal val yandexProviderIcon: @Composable () -> Unit = {
    YandexIcon()
  }

  internal val telegramProviderIcon: @Composable () -> Unit = {
    ProviderIcon(telegramIcon)
  }

  internal val mailIconContent: @Composable () -> Unit = {
    Icon(imageVector = mailIcon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Brand.textStrong)
  }
}
