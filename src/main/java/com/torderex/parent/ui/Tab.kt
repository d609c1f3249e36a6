package com.torderex.parent.ui

/**
 * A bottom-bar entry of the root screen.
 */
internal data class Tab(val route: String, val label: String)
