/*
 * Keeps two composable lambdas as object fields, so each caller gets the same stored instance on
 * every recomposition. One draws an 18 dp search icon; the other adds a 16 dp gap inside a lazy
 * list.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLocationsScreenKt {
  /**
   * The null contentDescription makes accessibility services skip this icon.
   */
  internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(imageVector = searchIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand.textFaint)
  }

  /**
   * The LazyItemScope receiver lets this be passed only where a lazy list item body is expected.
   */
  internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }
}
