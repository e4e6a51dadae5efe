/*
 * Binds one Account to onSwitch so a no-argument invocation reports that account.
 */
package com.peltalio.app

internal class AccountSwitchAction(private val onSwitch: (Account) -> Unit, private val acc: Account) : () -> Unit {
                          override fun invoke() {
                            onSwitch(acc)
                          }
                        }
