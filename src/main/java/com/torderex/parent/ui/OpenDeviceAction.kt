/*
 * Click handler that passes the held device's id to onOpenDevice when invoked.
 */
package com.torderex.parent.ui

import com.torderex.core.ChildDevice

internal class OpenDeviceAction(
    private val onOpenDevice: (String) -> Unit,
    private val device: ChildDevice
) : () -> Unit {
    override fun invoke() = onOpenDevice(device.id)
}
