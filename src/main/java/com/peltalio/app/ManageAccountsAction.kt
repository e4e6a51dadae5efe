/*
 * Forwards each invocation straight to onManageAccounts and holds no state of its own.
 */
package com.peltalio.app

      internal class ManageAccountsAction(private val onManageAccounts: () -> Unit) : () -> Unit {
                override fun invoke() {
                  onManageAccounts()
                }
              }
