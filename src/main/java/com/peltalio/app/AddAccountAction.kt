/*
 * Wraps onAddAccount as a no-argument function object that forwards each invocation.
 */
package com.peltalio.app

        internal class AddAccountAction(private val onAddAccount: () -> Unit) : () -> Unit {
                  override fun invoke() {
                    onAddAccount()
                  }
                }
