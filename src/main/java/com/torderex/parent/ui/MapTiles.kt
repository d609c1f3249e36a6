package com.torderex.parent.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Zoom of the street map: a tile is about 1.2 km wide at the equator. */
private const val MAP_ZOOM = 15

/**
 * The 3 x 3 street-map tiles around the point, row by row with the point's tile in the middle,
 * or none when any of them cannot be fetched. Blocks: call it off the main thread. The tile
 * server ({base}/{zoom}/{x}/{y}.png) is a setting: the system property torderex.tiles.
 */
internal fun loadMapTiles(latitude: Double, longitude: Double): List<ImageBitmap> {
    val server = System.getProperty("torderex.tiles") ?: "https://tile.openstreetmap.org"
    val n = 1 shl MAP_ZOOM
    val x = floor((longitude + 180) / 360 * n).toInt()
    val rad = latitude * PI / 180
    val y = floor((1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * n).toInt()
    return runCatching {
        (-1..1).flatMap { dy ->
            (-1..1).map { dx ->
                val url = URL("$server/$MAP_ZOOM/${Math.floorMod(x + dx, n)}/${(y + dy).coerceIn(0, n - 1)}.png")
                val connection = url.openConnection().apply { setRequestProperty("User-Agent", "com.torderex.parent") }
                connection.getInputStream().use { BitmapFactory.decodeStream(it) }!!.asImageBitmap()
            }
        }
    }.getOrDefault(emptyList())
}
