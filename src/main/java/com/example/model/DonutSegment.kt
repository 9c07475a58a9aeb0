package com.example.model

/**
 * Ein Ringsegment in der Donut-Grafik.
 *
 * @param groupId ID der Kategorie
 * @param label sichtbare Bezeichnung
 * @param bytes belegte Datenmenge in Byte
 * @param kind Art der Mediengruppe
 */
data class DonutSegment(
    val groupId: String,
    val label: String,
    val bytes: Long,
    val kind: MediaGroupKind,
)
