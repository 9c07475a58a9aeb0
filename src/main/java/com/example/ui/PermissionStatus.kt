/*
 * Records full and partial media access; either one counts as access.
 */
package com.example.ui

data class PermissionStatus(val hasFullAccess: Boolean, val hasPartialAccess: Boolean) {
  val hasAnyAccess: Boolean
    get() = hasFullAccess || hasPartialAccess
}
