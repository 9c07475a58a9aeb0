/*
 * Defines the analysis version that MediaItem.analysisVersion uses by default for its stored
 * analysis data.
 */
package com.example.model

const val CURRENT_ANALYSIS_VERSION = 2
