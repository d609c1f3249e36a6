package com.torderex.parent.ui

/**
 * A named set of hosts that the web rules block together.
 */
internal data class WebGroup(val title: String, val hosts: List<String>)
