/*
 * Enumerates exactly two media kinds: still images and videos.
 */
package com.example.model

enum class MediaType {
    IMAGE,
    VIDEO
}
