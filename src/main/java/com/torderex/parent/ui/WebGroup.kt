package com.torderex.parent.ui

/**
 * A top-level private class, visible only within this file.
 */
private data class WebGroup(val title: String, val hosts: List<String>)
