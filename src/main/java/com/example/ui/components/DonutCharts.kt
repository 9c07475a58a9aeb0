/*
 * Draws two ring charts with legends: one for how much storage a cleanup could free, split by
 * media group, and one for device storage, split into photos, videos, other and free.
 * CleanupPotentialDonut turns each DonutSegment into an ArcRange with a start and sweep angle. It
 * hands these arcs to CleanupDonutRing, which draws them and maps taps on the ring back to a group
 * id, and to CleanupLegendList, whose rows report taps through the same onSegmentTap callback.
 * StorageBreakdownDonut turns a nullable StorageSummary into sweep angles and bar fractions, then
 * passes them to StorageRing and StorageLegendColumn and draws a usage bar. Both charts measure
 * their available width and either stack the ring above the legend or place them side by side.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.DonutSegment
import com.example.model.MediaGroupKind
import com.example.model.StorageSummary
import com.example.ui.theme.LocalGroundhogPalette
import com.example.util.Formatters
import kotlin.math.PI

/**
 * One precomputed arc of the cleanup ring. Angles are in drawArc degrees, where 0 is 3 o'clock and
 * angles grow clockwise, so -90 is 12 o'clock. The tap handler reads the same ranges, so drawing
 * and hit-testing always agree.
 */
private data class ArcRange(
    val segment: DonutSegment,
    val startAngle: Float,
    val sweepAngle: Float,
    val color: Color,
)

/**
 * The when covers every MediaGroupKind with no else branch, so adding a kind makes this fail to
 * compile until a colour is chosen for it. TOO_DARK and VIDEOS share purple. This differs from
 * CleanupPotentialDonut's colorMap, where VIDEOS and SOURCE_FOLDER fall back to grey.
 */
@Composable
fun segmentColorFor(kind: MediaGroupKind): Color {
    val palette = LocalGroundhogPalette.current
    return when (kind) {
        MediaGroupKind.COPIES -> palette.red
        MediaGroupKind.LOOKALIKES -> palette.amber
        MediaGroupKind.BLURRY -> palette.pink
        MediaGroupKind.TOO_DARK -> palette.purple
        MediaGroupKind.SCREENSHOTS -> palette.blue
        MediaGroupKind.VIDEOS -> palette.purple
        MediaGroupKind.SOURCE_FOLDER -> palette.grey
    }
}

/**
 * Builds the arc list once for each change of segments, then lays out the ring and the legend from
 * the same data. Both report taps as a group id through onSegmentTap.
 */
@Composable
fun CleanupPotentialDonut(
    segments: List<DonutSegment>,
    totalFreeableBytes: Long,
    isUpToDate: Boolean,
    isAnalysing: Boolean = false,
    onSegmentTap: (groupId: String) -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalGroundhogPalette.current
    // The floor of 1 keeps the angle and percent divisions finite when the list is empty or every
    // segment has 0 bytes. In those cases every raw sweep becomes 0.
    val totalSegmentBytes = remember(segments) { segments.sumOf { it.bytes }.coerceAtLeast(1L) }
    // Only five kinds have an entry here; any other kind, such as VIDEOS or SOURCE_FOLDER, is
    // drawn grey through the ?: fallbacks below. The map is rebuilt on each recomposition and is
    // shared by the arcs and the legend dots.
    val colorMap = mapOf(
        MediaGroupKind.COPIES to palette.red,
        MediaGroupKind.LOOKALIKES to palette.amber,
        MediaGroupKind.BLURRY to palette.pink,
        MediaGroupKind.TOO_DARK to palette.purple,
        MediaGroupKind.SCREENSHOTS to palette.blue
    )
    val arcRanges = remember(segments, totalSegmentBytes) {
        // The first arc starts at 12 o'clock, and each later arc starts where the one before it
        // ended.
        var running = -90f
        // A tiny segment is widened to at least 4° so it stays visible and tappable. For
        // example, 1 byte beside 999 bytes gets 4° instead of 0.36°. Where the widened sweeps
        // pass one turn, all of them are scaled back so the last arc never overlaps the first.
        val widened = segments.map { segment ->
            ((segment.bytes.toFloat() / totalSegmentBytes.toFloat()) * 360f).coerceAtLeast(4f)
        }
        // fit is 1 unless the widened sweeps add up to more than 360. For example, bytes of 998, 1
        // and 1 give sweeps of 359.28, 4 and 4, a sum of 367.28. fit is then about 0.980, which
        // gives about 352.2, 3.92 and 3.92 degrees. An empty list has a sum of 0, which is raised
        // to 360, so fit stays 1.
        val fit = 360f / widened.sum().coerceAtLeast(360f)
        segments.mapIndexed { index, segment ->
            val visibleSweep = widened[index] * fit
            ArcRange(segment, running, visibleSweep, colorMap[segment.kind] ?: palette.grey).also {
                running += visibleSweep
            }
        }
    }
    // 400 dp is the breakpoint. Below it, the ring sits above a full-width legend with one-line
    // rows. At 400 dp or more, the legend sits beside the ring, takes the remaining width and
    // shows each size on a second line.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val narrowPhone = maxWidth < 400.dp
        if (narrowPhone) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CleanupDonutRing(
                    arcRanges = arcRanges,
                    totalFreeableBytes = totalFreeableBytes,
                    isUpToDate = isUpToDate,
                    isAnalysing = isAnalysing,
                    onSegmentTap = onSegmentTap
                )
                CleanupLegendList(
                    segments = segments,
                    totalSegmentBytes = totalSegmentBytes,
                    isUpToDate = isUpToDate,
                    colorMap = colorMap,
                    compactTwoLine = false,
                    onSegmentTap = onSegmentTap,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                CleanupDonutRing(
                    arcRanges = arcRanges,
                    totalFreeableBytes = totalFreeableBytes,
                    isUpToDate = isUpToDate,
                    isAnalysing = isAnalysing,
                    onSegmentTap = onSegmentTap
                )
                CleanupLegendList(
                    segments = segments,
                    totalSegmentBytes = totalSegmentBytes,
                    isUpToDate = isUpToDate,
                    colorMap = colorMap,
                    compactTwoLine = true,
                    modifier = Modifier.weight(1f),
                    onSegmentTap = onSegmentTap
                )
            }
        }
    }
}

/**
 * A fixed 164 dp ring with a stroke of 22 dp and a text block in its centre. Taps are hit-tested
 * against the same ArcRange angles used for drawing.
 */
@Composable
private fun CleanupDonutRing(
    arcRanges: List<ArcRange>,
    totalFreeableBytes: Long,
    isUpToDate: Boolean,
    isAnalysing: Boolean,
    onSegmentTap: (String) -> Unit,
) {
    val palette = LocalGroundhogPalette.current
    Box(
        modifier = Modifier
            .size(164.dp)
            .testTag("cleanup_donut_chart"),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(arcRanges) {
                    // The pointerInput key is arcRanges, so the gesture detector restarts with
                    // fresh ranges whenever the arcs are recomputed. Without the key, the handler
                    // would keep using the first list it captured.
                    detectTapGestures { offset ->
                        if (arcRanges.isEmpty()) return@detectTapGestures
                        val cx = size.width / 2f
                        val cy = size.height / 2f
                        val dx = offset.x - cx
                        val dy = offset.y - cy
                        val distance = kotlin.math.hypot(dx, dy)
                        val radius = minOf(size.width, size.height) / 2f
                        // The hit band runs from 45% of the half-size out to the edge. On the 164
                        // dp box, the radius is 82 dp, so taps count from about 36.9 dp out to 82
                        // dp, while the visible stroke covers only about 60 to 82 dp.
                        val innerRadius = radius * 0.45f
                        if (distance < innerRadius || distance > radius) return@detectTapGestures

                        // Angle in degrees, shifted so it starts at the top of the ring like the arcs do.
                        var angleDeg = kotlin.math.atan2(dy, dx) * 180f / PI.toFloat()
                        // atan2 on screen coordinates, where y points down, already matches the
                        // clockwise angles of drawArc and returns values from -180 to 180.
                        // Wrapping values below -90 gives the range -90 to 270, the same turn the
                        // arcs cover.
                        if (angleDeg < -90f) angleDeg += 360f
                        // The first range whose full sweep holds the angle wins, and both ends
                        // count. With bytes of 3 and 1, the arcs run from -90 to 180 and from 180
                        // to 270. A tap straight below the centre gives 90, which picks the first
                        // arc. A tap up and to the left gives about -135, which wraps to 225 and
                        // picks the second arc.
                        val tapped = arcRanges.firstOrNull { range ->
                            val norm = if (angleDeg < range.startAngle) angleDeg + 360f else angleDeg
                            norm >= range.startAngle && norm <= range.startAngle + range.sweepAngle
                        } ?: return@detectTapGestures
                        onSegmentTap(tapped.segment.groupId)
                    }
                }
        ) {
            val strokeWidthPx = 22.dp.toPx()
            // Drawing the stroke on a rect inset by half its width keeps the whole 22 dp band
            // inside the canvas instead of clipping its outer half.
            val insetPx = strokeWidthPx / 2f
            val topLeft = androidx.compose.ui.geometry.Offset(insetPx, insetPx)
            val ringSize = Size(size.width - strokeWidthPx, size.height - strokeWidthPx)
            // A faint full circle acts as a track, so the ring still shows when there are no arcs.
            drawArc(
                color = palette.grey.copy(alpha = 0.22f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = ringSize,
                style = Stroke(width = strokeWidthPx)
            )
            if (arcRanges.isNotEmpty()) {
                // Each arc is drawn 2.5° shorter to leave a gap before the next one, but never
                // shorter than 2°. The gap is drawn only, not hit-tested, so a tap in a gap
                // selects the arc that the gap ends.
                val gapDeg = if (arcRanges.size > 1) 2.5f else 0f
                for (range in arcRanges) {
                    val drawSweep = (range.sweepAngle - gapDeg).coerceAtLeast(2f)
                    drawArc(
                        color = range.color,
                        startAngle = range.startAngle,
                        sweepAngle = drawSweep,
                        useCenter = false,
                        topLeft = topLeft,
                        size = ringSize,
                        style = Stroke(width = strokeWidthPx, cap = StrokeCap.Butt)
                    )
                }
            }
        }

        Column(
            modifier = Modifier.widthIn(max = 108.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "You could free",
                color = palette.grey,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center
            )
            // The amount turns green only when nothing can be freed and the data is up to date.
            // Otherwise it is white.
            Text(
                text = Formatters.formatSizeAuto(totalFreeableBytes),
                color = if (totalFreeableBytes == 0L && isUpToDate) palette.green else palette.white,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center
            )
            Text(
                text = if (isAnalysing) {
                    "at least · still analysing…"
                } else {
                    "can be freed"
                },
                color = palette.grey,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    lineHeight = 12.sp
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("donut_status_label")
            )
        }
    }
}

/**
 * Lists one clickable row per segment, with a colour dot, the label, and the size with its
 * percent. compactTwoLine stacks the size under the label. Otherwise the size sits at the right
 * end of the same row.
 */
@Composable
private fun CleanupLegendList(
    segments: List<DonutSegment>,
    totalSegmentBytes: Long,
    isUpToDate: Boolean,
    colorMap: Map<MediaGroupKind, Color>,
    compactTwoLine: Boolean,
    onSegmentTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalGroundhogPalette.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // With no segments, the text depends only on isUpToDate.
        if (segments.isEmpty()) {
            Text(
                text = if (isUpToDate) "Nothing extra to clean right now." else "Scan photos to see Copies, Lookalikes, Blurry, Dark & Screenshots.",
                color = palette.grey,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            segments.forEach { segment ->
                val percent = ((segment.bytes.toDouble() / totalSegmentBytes.toDouble()) * 100.0).toInt().coerceAtLeast(1)
                // Uses the same colour lookup as the arcs, so each dot matches its slice.
                val dot = colorMap[segment.kind] ?: palette.grey
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onSegmentTap(segment.groupId) }
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                        .testTag("donut_legend_${segment.groupId}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // This inner row takes the remaining width, so in the single-line layout the
                    // size text to the right is laid out first. A long label is then cut short
                    // with an ellipsis.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(dot)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        if (compactTwoLine) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = segment.label,
                                    color = palette.white,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    text = Formatters.formatSizeAuto(segment.bytes) + " · $percent%",
                                    color = palette.grey,
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                    softWrap = false
                                )
                            }
                        } else {
                            Text(
                                text = segment.label,
                                color = palette.white,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    if (!compactTwoLine) {
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = Formatters.formatSizeAuto(segment.bytes) + " · $percent%",
                            color = palette.grey,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            }
        }
    }
}

/** Device storage ring (photos, videos, other) with a usage summary and a proportional bar. */
@Composable
fun StorageBreakdownDonut(
    summary: StorageSummary?,
    modifier: Modifier = Modifier
) {
    // Every value falls back to 0 when summary is null. The ring then draws only its track, and
    // the centre shows "--".
    val palette = LocalGroundhogPalette.current
    // total is floored at 1 so the divisions below stay finite. The sweeps are fractions of the
    // whole device, not of used space, so free space is the part of the track left uncoloured.
    val total = (summary?.totalBytes ?: 0L).coerceAtLeast(1L)
    val photoBytes = summary?.photoBytes ?: 0L
    val videoBytes = summary?.videoBytes ?: 0L
    val otherBytes = summary?.otherUsedBytes ?: 0L
    val freeBytes = summary?.freeBytes ?: 0L
    // usedBytes is passed to the legend only, and its floor of 1 applies when all three used parts
    // are 0.
    val usedBytes = (photoBytes + videoBytes + otherBytes).coerceAtLeast(1L)
    // Example: photos of 32 GB on a 128 GB device give a sweep of 0.25 × 360 = 90°.
    val photoSweep = (photoBytes.toFloat() / total.toFloat()) * 360f
    val videoSweep = (videoBytes.toFloat() / total.toFloat()) * 360f
    val otherSweep = (otherBytes.toFloat() / total.toFloat()) * 360f

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // This chart uses a breakpoint of 360 dp. Below it, the ring is stacked above the
            // legend. At 360 dp or more, the legend sits beside the ring and takes the remaining
            // width.
            val narrow = maxWidth < 360.dp
            if (narrow) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    StorageRing(
                        summary = summary,
                        freeBytes = freeBytes,
                        photoSweep = photoSweep,
                        videoSweep = videoSweep,
                        otherSweep = otherSweep
                    )
                    StorageLegendColumn(
                        summary = summary,
                        photoBytes = photoBytes,
                        videoBytes = videoBytes,
                        otherUsedBytes = otherBytes,
                        usedTotal = usedBytes,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    StorageRing(
                        summary = summary,
                        freeBytes = freeBytes,
                        photoSweep = photoSweep,
                        videoSweep = videoSweep,
                        otherSweep = otherSweep
                    )
                    StorageLegendColumn(
                        summary = summary,
                        photoBytes = photoBytes,
                        videoBytes = videoBytes,
                        otherUsedBytes = otherBytes,
                        usedTotal = usedBytes,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        val usablePct = summary?.usableSpacePercent ?: 0
        val mediaPctTotal = summary?.mediaPercentOfPhone ?: 0
        val mediaGb = Formatters.formatGb(summary?.mediaBytes ?: 0L)
        val freeGb = Formatters.formatGb(summary?.freeBytes ?: 0L)
        val totalGb = Formatters.formatGb(summary?.totalBytes ?: 0L)
        // Each fraction is clamped to what the earlier ones left, with photos first, so the bar
        // never goes past 1. For example, photos at 0.7 and videos at 0.5 become 0.7 and 0.3, and
        // other becomes 0.
        val photoPct = if (total > 0) (photoBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
        val videoPct = if (total > 0) (videoBytes.toFloat() / total.toFloat()).coerceIn(0f, (1f - photoPct).coerceAtLeast(0f)) else 0f
        val otherPct = if (total > 0) (otherBytes.toFloat() / total.toFloat()).coerceIn(0f, (1f - photoPct - videoPct).coerceAtLeast(0f)) else 0f
        // Free is whatever the three used parts leave, with a small positive floor.
        val freePct = (1f - photoPct - videoPct - otherPct).coerceAtLeast(0.0001f)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "$usablePct %",
                modifier = Modifier.testTag("media_percent_text"),
                color = palette.white,
                style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                softWrap = false
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = "Photos & videos use $mediaGb – $usablePct % of your usable space (photos + $freeGb free)",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "$mediaPctTotal % of your $totalGb phone",
                    color = palette.grey,
                    style = MaterialTheme.typography.bodySmall
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(palette.grey.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Row weights must be positive in Compose, and the 0.002 threshold skips
                    // slivers too thin to see. The free spacer takes the rest of the width, so
                    // each coloured box's width is its share of the whole device. When the floored
                    // free share is below the threshold, the used boxes fill the bar.
                    Row(modifier = Modifier.fillMaxSize()) {
                        if (photoPct > 0.002f) {
                            Box(
                                modifier = Modifier
                                    .weight(photoPct)
                                    .height(8.dp)
                                    .background(palette.amber)
                            )
                        }
                        if (videoPct > 0.002f) {
                            Box(
                                modifier = Modifier
                                    .weight(videoPct)
                                    .height(8.dp)
                                    .background(palette.purple)
                            )
                        }
                        if (otherPct > 0.002f) {
                            Box(
                                modifier = Modifier
                                    .weight(otherPct)
                                    .height(8.dp)
                                    .background(palette.grey.copy(alpha = 0.65f))
                            )
                        }
                        if (freePct > 0.002f) {
                            Spacer(
                                modifier = Modifier
                                    .weight(freePct)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed 126 dp ring that draws the photo, video and other sweeps clockwise from 12 o'clock over
 * a faint track. The free amount is shown in its centre.
 */
@Composable
private fun StorageRing(
    summary: StorageSummary?,
    freeBytes: Long,
    photoSweep: Float,
    videoSweep: Float,
    otherSweep: Float
) {
    val palette = LocalGroundhogPalette.current
    Box(
        modifier = Modifier
            .size(126.dp)
            .testTag("storage_breakdown_donut"),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidthPx = 18.dp.toPx()
            val insetPx = strokeWidthPx / 2f
            val topLeft = androidx.compose.ui.geometry.Offset(insetPx, insetPx)
            val ringSize = Size(size.width - strokeWidthPx, size.height - strokeWidthPx)
            drawArc(
                color = palette.grey.copy(alpha = 0.2f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = ringSize,
                style = Stroke(width = strokeWidthPx)
            )
            // Each drawn arc moves the start forward by its sweep. A part of 0.5° or less is
            // skipped and does not move the start, so the next part begins where the last drawn
            // arc ended.
            var startAngle = -90f
            if (photoSweep > 0.5f) {
                drawArc(
                    color = palette.amber,
                    startAngle = startAngle,
                    sweepAngle = photoSweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = ringSize,
                    style = Stroke(width = strokeWidthPx)
                )
                startAngle += photoSweep
            }
            if (videoSweep > 0.5f) {
                drawArc(
                    color = palette.purple,
                    startAngle = startAngle,
                    sweepAngle = videoSweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = ringSize,
                    style = Stroke(width = strokeWidthPx)
                )
                startAngle += videoSweep
            }
            if (otherSweep > 0.5f) {
                drawArc(
                    color = palette.grey,
                    startAngle = startAngle,
                    sweepAngle = otherSweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = ringSize,
                    style = Stroke(width = strokeWidthPx)
                )
            }
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null summary shows "--" instead of a size. When a summary exists, freeBytes is
            // shown even if it is 0.
            Text(
                text = if (summary == null) "--" else Formatters.formatGb(freeBytes),
                color = palette.white,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                softWrap = false
            )
            Text(
                text = "free",
                color = palette.grey,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Three legend lines in a fixed order: photos, videos, other. Their colours match the ring arcs
 * and the bar.
 */
@Composable
private fun StorageLegendColumn(
    summary: StorageSummary?,
    photoBytes: Long,
    videoBytes: Long,
    otherUsedBytes: Long,
    usedTotal: Long,
    modifier: Modifier = Modifier
) {
    val palette = LocalGroundhogPalette.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Photo and video details need both a summary and hasMediaStats. Without them, the details
        // show "Pending scan", while the Other line needs only a summary.
        StorageLegendLine(
            color = palette.amber,
            label = "Photos",
            detail = if (summary == null || !summary.hasMediaStats) {
                "Pending scan"
            } else {
                "${Formatters.formatGb(photoBytes)} · ${Formatters.formatCount(summary.photoCount, "photo", "photos")}"
            }
        )
        StorageLegendLine(
            color = palette.purple,
            label = "Videos",
            detail = if (summary == null || !summary.hasMediaStats) {
                "Pending scan"
            } else {
                "${Formatters.formatGb(videoBytes)} · ${Formatters.formatCount(summary.videoCount, "video", "videos")}"
            }
        )
        StorageLegendLine(
            color = palette.grey,
            label = "Other",
            detail = if (summary == null) {
                "--"
            } else {
                // Since usedTotal is photo + video + other, the expression equals otherUsedBytes.
                // The exception is when all three are 0, where the floor of 1 on usedTotal makes
                // it 1 byte.
                Formatters.formatGb(otherUsedBytes.coerceAtLeast(usedTotal - photoBytes - videoBytes))
            }
        )
    }
}

/**
 * The dot and label are kept on the left with 8 dp of space at their end. SpaceBetween pushes the
 * detail to the right. The detail is cut with an ellipsis when space runs out, but the label is
 * not.
 */
@Composable
private fun StorageLegendLine(color: Color, label: String, detail: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(color)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                softWrap = false
            )
        }
        Text(
            text = detail,
            color = LocalGroundhogPalette.current.grey,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
