package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These lambdas capture no state, so each one is created once and reused across recompositions
 * rather than rebuilt.
 */
internal object ComposableSingletonsScreensKt {
  internal val `lambda$-693270771`: @Composable () -> Unit = {
  }

  internal val `lambda$-2065730195`: @Composable BoxScope.() -> Unit = {
  }

  internal val `lambda$97552911`: @Composable () -> Unit = {
  }

  internal val `lambda$1851072234`: @Composable BoxScope.() -> Unit = {
    HeaderBrand()
  }

  internal val `lambda$1616531916`: @Composable () -> Unit = {
    ProviderIcon(googleIcon)
  }

  internal val `lambda$-1925129611`: @Composable () -> Unit = {
    YandexIcon()
  }

  internal val `lambda$-248106284`: @Composable () -> Unit = {
    ProviderIcon(telegramIcon)
  }

  /**
   * A null contentDescription keeps this icon out of what accessibility services announce.
   */
  internal val `lambda$-1682491769`: @Composable () -> Unit = {
    Icon(imageVector = mailIcon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Brand.textStrong)
  }
}
