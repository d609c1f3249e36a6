/*
 * Wraps composable content in Material 3 with a fixed light colour scheme, and exposes two of its
 * text colours as plain values for direct use.
 */
package com.torderex.parent.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ink and muted repeat the onSurface and onSurfaceVariant values as literals, so changing either
 * colour here leaves them unchanged.
 */
private val scheme = lightColorScheme(
    primary = Color(0xFF1B6FE0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E6FF),
    onPrimaryContainer = Color(0xFF0C2F66),
    secondary = Color(0xFFE09A00),
    onSecondary = Color(0xFF2A2100),
    tertiary = Color(0xFF2E9B4F),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF142033),
    surface = Color.White,
    onSurface = Color(0xFF142033),
    surfaceVariant = Color(0xFFE7EEF8),
    onSurfaceVariant = Color(0xFF5C6B7A),
)

/** Body text colour (the scheme's onSurface). */
internal val ink = Color(0xFF142033)

/** Secondary text colour (the scheme's onSurfaceVariant). */
internal val muted = Color(0xFF5C6B7A)

@Composable
fun ParentTheme(content: @Composable () -> Unit) {
    // Only colours are overridden; typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
