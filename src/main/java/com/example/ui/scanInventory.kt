/*
 * Passes the inventory scan to the scanner and returns its list unchanged.
 */
package com.example.ui

import com.example.model.MediaItem

suspend fun GroundhogCleanViewModel.scanInventory(): List<MediaItem> {
    return scanner.scanMediaInventory()
}
