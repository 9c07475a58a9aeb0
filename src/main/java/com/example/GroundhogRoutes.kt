/*
 * Navigation route names; reviewRoute fills REVIEW's {groupId} slot with a URI-encoded id, so a
 * slash stays within one path segment.
 */
package com.example

import android.net.Uri

object GroundhogRoutes {
    const val OVERVIEW = "overview"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val REVIEW = "review/{groupId}"

    fun reviewRoute(groupId: String): String =
        "review/" + Uri.encode(groupId)
}
