/*
 * Returns map tile images for a coordinate by forwarding to loadMapTiles.
 */
package com.torderex.parent.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Arguments pass through unchanged, in latitude-then-longitude order.
 */
internal fun loadStreetMapTiles(latitude: Double, longitude: Double): List<ImageBitmap> =
    loadMapTiles(latitude, longitude)
