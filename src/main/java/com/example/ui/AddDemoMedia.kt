package com.example.ui

import com.example.data.db.DemoMediaEntity

/**
 * Wraps the repository's addDemoMedia call.
 */
internal suspend fun addDemoMedia(model: GroundhogCleanViewModel, entity: DemoMediaEntity) {
    // The single entity is wrapped in a one-element list for this list-taking call.
    model.repository.addDemoMedia(listOf(entity))
}
