package com.example.ui.components

import androidx.compose.ui.graphics.Color
import com.example.model.DonutSegment

/**
 * One segment's arc geometry and color, computed once before drawing.
 */
private data class ArcRange(
    val segment: DonutSegment,
    val startAngle: Float,
    val sweepAngle: Float,
    val color: Color
)
