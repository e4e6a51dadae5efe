/*
 * Draws IcoGear in pal.sub at 22 dp when invoked as a composable.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

  internal class AccountSwitcherGearIcon(private val pal: Pal) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
      IcoGear(pal.sub, 22.dp)
    }
  }
