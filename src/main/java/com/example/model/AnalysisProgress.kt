package com.example.model

/**
 * Fortschrittsanzeige für die schrittweise Medienanalyse.
 *
 * @param analysedCount bereits analysierte Stichproben
 * @param totalCount Gesamtzahl zu analysierender Stichproben
 * @param isRunning Analyse läuft
 * @param isScanningInventory Bestand wird gezählt
 * @param isPaused Analyse ist pausiert
 * @param isStoppedEarly Analyse vor Ende beendet
 * @param isUpToDate es war nichts zu tun
 */
data class AnalysisProgress(
    val analysedCount: Int = 0,
    val totalCount: Int = 0,
    val isRunning: Boolean = false,
    val isScanningInventory: Boolean = false,
    val isPaused: Boolean = false,
    val isStoppedEarly: Boolean = false,
    val isUpToDate: Boolean = false,
) {
    /** Fortschritt in Prozent, 0..100. */
    val percent: Int
        get() = if (totalCount > 0) {
            ((analysedCount.toDouble() / totalCount) * 100.0).toInt().coerceIn(0, 100)
        } else {
            // A total of zero or less always reports 0. Dividing by zero here would give Infinity,
            // so 5 of 0 would be clamped to 100 percent.
            0
        }
}
