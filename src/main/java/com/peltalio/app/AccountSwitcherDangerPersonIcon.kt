/*
 * Draws IcoPerson in pal.danger, not pal.sub like its siblings, at 22 dp.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

  internal class AccountSwitcherDangerPersonIcon(private val pal: Pal) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
      IcoPerson(pal.danger, 22.dp)
    }
  }
