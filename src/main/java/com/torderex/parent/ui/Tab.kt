package com.torderex.parent.ui

/**
 * A top-level private class, visible only within this file.
 */
private data class Tab(val route: String, val label: String)
