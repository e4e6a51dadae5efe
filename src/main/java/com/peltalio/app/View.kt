/*
 * Enumerates the app's screens; used by every screen and handler.
 */
package com.peltalio.app

enum class View { SETUP, LIST, READ, COMPOSE, SETTINGS, SEARCH }
