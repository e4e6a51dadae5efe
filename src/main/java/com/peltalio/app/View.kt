/*
 * Enumerates the app's screens; private, so visible only inside this file.
 */
package com.peltalio.app

private enum class View { SETUP, LIST, READ, COMPOSE, SETTINGS, SEARCH }
