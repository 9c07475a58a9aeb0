package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.model.MediaGroup
import com.example.model.MediaGroupKind
import com.example.model.MediaItem
import com.example.model.MediaSet
import com.example.model.ScreenshotAgeFilter
import com.example.ui.components.MediaThumbnailImage
import com.example.ui.theme.LocalGroundhogPalette
import com.example.util.Formatters

private const val GRID_COLUMNS = 3

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReviewScreen(
    group: MediaGroup?,
    selectedIds: Set<Long>,
    screenshotAgeFilter: ScreenshotAgeFilter,
    lastFreedMessage: String?,
    onBack: () -> Unit,
    onToggleItem: (Long) -> Unit,
    onSelectAllSafe: (MediaGroup) -> Unit,
    onClearSelection: () -> Unit,
    onSelectNonBest: (MediaGroup) -> Unit,
    onSelectRestInSet: (MediaSet) -> Unit,
    onMakeBestInSet: (setKey: String, newBestId: Long) -> Unit,
    onScreenshotAgeFilterChange: (ScreenshotAgeFilter) -> Unit,
    onTrashItems: (List<MediaItem>) -> Unit,
    onDismissFreed: () -> Unit,
) {
    val palette = LocalGroundhogPalette.current
    BackHandler(onBack = onBack)
    val selectedItems = group?.items.orEmpty().filter { it.id in selectedIds }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(group?.title.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("review_back_button")) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            if (group != null) {
                Surface(color = MaterialTheme.colorScheme.surface, modifier = Modifier.navigationBarsPadding()) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        lastFreedMessage?.let { FreedBanner(it, onDismissFreed) }
                        if (selectedIds.any { it in group.keeperIds }) {
                            Text(stringResource(R.string.trashing_best_warning), color = palette.red, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${selectedItems.size} selected · ${Formatters.formatSizeAuto(selectedItems.sumOf { it.sizeBytes })}",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleSmall
                            )
                            Button(
                                onClick = { onTrashItems(selectedItems) },
                                enabled = selectedItems.isNotEmpty(),
                                modifier = Modifier.testTag("move_to_trash_button"),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = palette.red, contentColor = Color.White)
                            ) {
                                Text(stringResource(R.string.move_to_trash), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (group == null) {
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("This group is no longer available", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            }
        } else Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(group.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${Formatters.formatCount(group.itemCount, "item", "items")} · ${Formatters.formatSizeAuto(group.reclaimableBytes)} to free",
                            color = palette.amber,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }
                if (group.kind == MediaGroupKind.SCREENSHOTS) {
                    item {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ScreenshotAgeFilter.entries.forEach { filter ->
                                FilterChip(
                                    selected = filter == screenshotAgeFilter,
                                    onClick = { onScreenshotAgeFilterChange(filter) },
                                    label = { Text(filter.label) },
                                    modifier = Modifier.testTag("age_filter_${filter.name}")
                                )
                            }
                        }
                    }
                }
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onSelectAllSafe(group) }) { Text(stringResource(R.string.select_all)) }
                        OutlinedButton(onClick = onClearSelection) { Text(stringResource(R.string.select_none)) }
                        if (group.sets.isNotEmpty()) {
                            OutlinedButton(onClick = { onSelectNonBest(group) }) {
                                Text(
                                    stringResource(
                                        if (group.kind == MediaGroupKind.COPIES) R.string.keep_originals_select_copies else R.string.keep_best_every_set
                                    )
                                )
                            }
                        }
                    }
                }
                if (group.sets.isNotEmpty()) {
                    items(group.sets, key = { it.setKey }) { set ->
                        GroundhogCard {
                            Text(
                                "${Formatters.formatCount(set.allItems.size, "item", "items")} · ${Formatters.formatSizeAuto(set.reclaimableBytes)} to free",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleSmall
                            )
                            set.allItems.chunked(GRID_COLUMNS).forEach { row ->
                                TileRow(row, selectedIds, onToggleItem) { item ->
                                    if (item.id == set.keeper.id) {
                                        Text(
                                            stringResource(R.string.best_label),
                                            modifier = Modifier.padding(vertical = 12.dp),
                                            color = palette.green,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    } else {
                                        TextButton(onClick = { onMakeBestInSet(set.setKey, item.id) }) {
                                            Text(stringResource(R.string.make_best), style = MaterialTheme.typography.labelMedium)
                                        }
                                    }
                                }
                            }
                            OutlinedButton(onClick = { onSelectRestInSet(set) }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.keep_best_select_rest))
                            }
                        }
                    }
                } else {
                    items(group.items.chunked(GRID_COLUMNS)) { row ->
                        TileRow(row, selectedIds, onToggleItem)
                    }
                }
            }
        }
    }
}

/** One grid row of up to [GRID_COLUMNS] tiles; [below] draws an optional line under each tile. */
@Composable
private fun TileRow(
    row: List<MediaItem>,
    selectedIds: Set<Long>,
    onToggleItem: (Long) -> Unit,
    below: (@Composable (MediaItem) -> Unit)? = null,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        row.forEach { item ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                MediaTile(item, item.id in selectedIds) { onToggleItem(item.id) }
                below?.invoke(item)
            }
        }
        // Empty cells keep the last row's tiles the same width as the full rows.
        repeat(GRID_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** Square thumbnail that toggles its selection; selected tiles get a red border and a check. */
@Composable
private fun MediaTile(item: MediaItem, selected: Boolean, onToggle: () -> Unit) {
    val palette = LocalGroundhogPalette.current
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .border(if (selected) 3.dp else 1.dp, if (selected) palette.red else MaterialTheme.colorScheme.outlineVariant, shape)
            .clickable(onClick = onToggle)
            .testTag("media_tile_${item.id}")
            // The thumbnail's own description is replaced, so each tile is a single node named
            // after its file.
            .clearAndSetSemantics {
                contentDescription = item.displayName
                this.selected = selected
            }
    ) {
        MediaThumbnailImage(item, modifier = Modifier.fillMaxSize())
        if (selected) {
            Icon(
                Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = palette.red,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp)
            )
        }
    }
}
