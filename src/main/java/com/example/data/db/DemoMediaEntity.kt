/*
 * A demo_media row, keyed by a caller-supplied mediaId, holding a URI string and an
 * epoch-millisecond creation time.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "demo_media")
data class DemoMediaEntity(
    @PrimaryKey(autoGenerate = false)
    val mediaId: Long,
    val uriString: String,
    val createdAt: Long = System.currentTimeMillis()
)
