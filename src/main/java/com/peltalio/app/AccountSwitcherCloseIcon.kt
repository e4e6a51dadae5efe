/*
 * Draws IcoClose tinted with pal.sub at 22 dp when invoked as a composable function.
 */
package com.peltalio.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AccountSwitcherCloseIcon(private val pal: Pal) :
        @Composable () -> Unit {
    @Composable
    override fun invoke() {
      IcoClose(
              pal.sub,
              22.dp
      )
    }
  }
