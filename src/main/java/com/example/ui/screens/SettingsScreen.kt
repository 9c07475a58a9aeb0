/*
 * Draws the settings screen as a stateless composable: it reads everything from GroundhogUiState
 * and its DemoGenerationState and reports each user action through the lambda parameters, so no
 * state lives here. The demo card switches between an idle layout and a progress layout based on
 * isGenerating. While generation runs, preset choice, creation and removal are disabled and only
 * Stop stays active. A theme switch card and a fixed privacy note follow. Each interactive control
 * carries a testTag so UI tests can find it.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.DemoSizePreset
import com.example.ui.DemoGenerationState
import com.example.ui.GroundhogUiState
import com.example.ui.theme.GroundhogPalette
import com.example.ui.theme.LocalGroundhogPalette


@Composable
fun SettingsScreen(
    uiState: GroundhogUiState,
    onBackClick: () -> Unit,
    onToggleDarkTheme: (Boolean) -> Unit,
    onSelectDemoPreset: (DemoSizePreset) -> Unit,
    onCreateDemoPhotos: () -> Unit,
    onCancelDemoPhotos: () -> Unit,
    onAnalyseDemoNow: () -> Unit,
    onRemoveDemoPhotos: () -> Unit,
) {
    // Supplies the accent colours (amber, red, green, grey) used below. The palette is read from a
    // CompositionLocal, so whatever theme wraps this screen decides the actual colours.
    val palette: GroundhogPalette = LocalGroundhogPalette.current
    // Every generation control reads from this one snapshot, so a new uiState from the caller
    // updates the labels, enabled flags and progress together on the next recomposition.
    val genState: DemoGenerationState = uiState.demoState

    // Sends the system back gesture to the same callback as the toolbar arrow, so both ways of
    // leaving the screen behave the same. The caller decides what leaving means.
    BackHandler(onBack = onBackClick)

    // Scaffold measures the top bar and passes the remaining insets as padding. The Box below
    // applies them so content does not slide under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Settings", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick, modifier = Modifier.testTag("settings_back_button")) {
                        // The AutoMirrored variant flips the arrow in right-to-left layouts. The
                        // "Back" description is what screen readers announce for this button.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).navigationBarsPadding(), contentAlignment = Alignment.TopCenter) {
            // widthIn before fillMaxWidth caps the column at 640dp on wide screens, and the
            // Box's TopCenter alignment centres it. Padding is applied after verticalScroll, so it
            // scrolls with the content instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Demo mode card
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // Stacks the demo card's pieces in a fixed order: header, description, preset
                    // choices, progress or status, the optional Analyse button, Create, then
                    // Remove. The 12dp spacing applies only to children that are actually emitted.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // SpaceBetween places the title at the start and pushes the optional
                        // file-count badge to the far end of the row.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.demo_mode),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleLarge
                            )

                            // Whether the badge appears depends on the hasDemoFiles flag, but the
                            // number shown comes from demoItems.size. These are separate fields of
                            // the ui state.
                            if (uiState.hasDemoFiles) {
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = palette.amber.copy(alpha = 0.2f),
                                    border = BorderStroke(1.dp, palette.amber)
                                ) {
                                    // The badge uses amber text on a 20%-alpha amber fill with a
                                    // solid amber border, so it reads as a tinted pill rather than
                                    // a solid button.
                                    Text(
                                        text = "${uiState.demoItems.size} demo files",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        color = palette.amber,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                        // Fixed explanatory text. Nothing on this screen checks it against what
                        // generation actually produces.
                        Text(
                            "Generates colourful scenes (2015–2026) and 6 MP4 videos in Pictures/BurrowDemo & Movies/BurrowDemo: exact copies, lookalike bursts, blurry shots, dark night scenes, WhatsApp files, and screenshots.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )

                        // Forms the preset picker. Exactly one row looks selected when
                        // genState.selectedPreset matches an entry, and none does if it matches
                        // nothing.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Emits one selectable row per DemoSizePreset entry, in declaration
                            // order. The LIGHT entry gets the tag "demo_preset_light" and every
                            // other entry gets "demo_preset_full".
                            DemoSizePreset.entries.forEach { preset ->
                                val selected = genState.selectedPreset == preset
                                // clip comes before clickable so the press ripple stays inside the
                                // 14dp rounded corners. The row's click is disabled while
                                // isGenerating is true, so the preset cannot change mid-run.
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(14.dp))
                                        .clickable(
                                            enabled = !genState.isGenerating,
                                            onClick = { onSelectDemoPreset(preset) },
                                        )
                                        .testTag(
                                            if (preset == DemoSizePreset.LIGHT) {
                                                "demo_preset_light"
                                            } else {
                                                "demo_preset_full"
                                            },
                                        ),
                                    shape = RoundedCornerShape(14.dp),
                                    color = if (selected) {
                                        // The selected row gets a faint amber tint at 14% alpha,
                                        // lighter than the badge's 20%, so the text on it stays
                                        // readable.
                                        palette.amber.copy(alpha = 0.14f)
                                    } else {
                                        // Unselected rows use the low surface container colour so
                                        // they sit just off the card background.
                                        MaterialTheme.colorScheme.surfaceContainerLow
                                    },
                                    border = BorderStroke(
                                        width = 1.dp,
                                        color = if (selected) {
                                            // Only the selected row gets a solid amber border,
                                            // which doubles the selection cue given by the radio
                                            // button.
                                            palette.amber
                                        } else {
                                            // Unselected rows keep the same neutral outline colour
                                            // as the surrounding card.
                                            MaterialTheme.colorScheme.outlineVariant
                                        },
                                    ),
                                ) {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 12.dp, vertical = 10.dp),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Tapping either the radio button or the row calls
                                        // onSelectDemoPreset with the same preset. Passing null as
                                        // onClick while generating makes the radio
                                        // non-interactive, matching the row's disabled click.
                                        RadioButton(
                                            selected = selected,
                                            onClick = if (genState.isGenerating) null else {
                                                { onSelectDemoPreset(preset) }
                                            },
                                            colors = RadioButtonDefaults.colors(
                                                selectedColor = palette.amber,
                                                unselectedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                            ),
                                        )
                                        // Keeps a small gap so the title does not touch the radio
                                        // button's touch area.
                                        Spacer(Modifier.width(6.dp))
                                        // weight(1f) gives the text column all remaining width, so
                                        // long descriptions wrap instead of pushing the row wider
                                        // than the card.
                                        Column(Modifier.weight(1f)) {
                                            // The title and description come from the preset
                                            // itself, so adding an enum entry adds a row here
                                            // without any layout change.
                                            Text(
                                                preset.title,
                                                color = MaterialTheme.colorScheme.onSurface,
                                                fontWeight = FontWeight.SemiBold,
                                                style = MaterialTheme.typography.titleSmall,
                                            )
                                            // The description appears in the smaller, muted style
                                            // under the title.
                                            Text(
                                                preset.description,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // While generating, progress text, a bar and a Stop button replace the
                        // status line. The else-branch status text only appears once generation
                        // has ended.
                        if (genState.isGenerating) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // With a known total, this shows a count such as "Creating demo
                                // media – 3 of 12". With totalCount of zero or less, it shows
                                // statusMessage, or "Preparing demo media…" when that is null.
                                Text(
                                    text = if (genState.totalCount > 0) {
                                        "Creating demo media – ${genState.createdCount} of ${genState.totalCount}"
                                    } else {
                                        genState.statusMessage ?: "Preparing demo media…"
                                    },
                                    color = palette.amber,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // A positive total gives a determinate bar. For example, 3 created
                                // of 12 gives 3f / 12 = 0.25. toFloat is needed because integer 3
                                // / 12 would be 0, and coerceIn keeps the value in 0..1 if
                                // createdCount overshoots or is negative.
                                if (genState.totalCount > 0) {
                                    LinearProgressIndicator(
                                        progress = {
                                            (genState.createdCount.toFloat() / genState.totalCount).coerceIn(0f, 1f)
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(3.dp)),
                                        color = palette.amber,
                                    )
                                } else {
                                    // Without a usable total, this overload has no progress
                                    // argument and animates indeterminately until a count arrives.
                                    LinearProgressIndicator(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(3.dp)),
                                        color = palette.amber,
                                    )
                                }
                                // Stop is the only control active during generation. It only calls
                                // onCancelDemoPhotos, and the layout switches back once the caller
                                // clears isGenerating.
                                OutlinedButton(
                                    onClick = onCancelDemoPhotos,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .testTag("cancel_demo_generation_button"),
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = palette.red,
                                    ),
                                    border = BorderStroke(1.dp, palette.red.copy(alpha = 0.65f)),
                                ) {
                                    // The description is null because the "Stop" label next to it
                                    // already names the action for accessibility.
                                    Icon(Icons.Rounded.Close, null, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Stop", fontWeight = FontWeight.SemiBold)
                                }
                            }
                        } else if (genState.statusMessage != null) {
                            // Colours the final status. isError is checked first, so an error
                            // message starting with "Created" is still red. Otherwise a message
                            // starting with "Created" or "Removed" is green, and anything else,
                            // such as "Cancelled", falls through to amber.
                            Text(
                                text = genState.statusMessage,
                                color = when {
                                    genState.isError -> palette.red
                                    genState.statusMessage.startsWith("Created") ||
                                        genState.statusMessage.startsWith("Removed") -> palette.green
                                    else -> palette.amber
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        // The Analyse shortcut needs both readyToAnalyse and not generating. A new
                        // run therefore hides it even if a previous run set readyToAnalyse.
                        if (genState.readyToAnalyse && !genState.isGenerating) {
                            // Styled as the amber primary action with black content, the same look
                            // Create has when nothing is ready to analyse.
                            Button(
                                onClick = onAnalyseDemoNow,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(52.dp)
                                    .testTag("demo_ready_analyse_now_button"),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = palette.amber, contentColor = Color.Black),
                            ) {
                                // The icon is decorative, so the button's text alone is announced.
                                Icon(Icons.Rounded.Insights, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Analyse now", fontWeight = FontWeight.Bold)
                            }
                        }

                        // Create stays visible but disabled while generating. When readyToAnalyse
                        // is true, it drops to a neutral container colour so the amber Analyse
                        // button above is the prominent one.
                        Button(
                            onClick = onCreateDemoPhotos,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .testTag("create_demo_photos_button"),
                            enabled = !genState.isGenerating,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (genState.readyToAnalyse) MaterialTheme.colorScheme.surfaceContainerHigh else palette.amber,
                                contentColor = if (genState.readyToAnalyse) MaterialTheme.colorScheme.onSurface else Color.Black
                            )
                        ) {
                            // The icon is decorative, and the "Create demo photos" text is the
                            // accessible label.
                            Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Create demo photos", fontWeight = FontWeight.Bold)
                        }

                        // Remove needs existing demo files and no active run. The border colour
                        // follows hasDemoFiles only: red at 60% alpha with files, grey at 30%
                        // without. During a run with files present, the border stays red while the
                        // button is disabled.
                        OutlinedButton(
                            onClick = onRemoveDemoPhotos,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("remove_demo_photos_button"),
                            enabled = uiState.hasDemoFiles && !genState.isGenerating,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.red),
                            border = BorderStroke(1.dp, (if (uiState.hasDemoFiles) palette.red else palette.grey).copy(alpha = if (uiState.hasDemoFiles) 0.6f else 0.3f))
                        ) {
                            // The icon carries no description because the text label beside it
                            // names the action.
                            Icon(Icons.Rounded.DeleteForever, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Remove demo photos", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // Theme toggle card
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The label column and switch share one row, with SpaceBetween keeping the
                    // switch at the end.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the two labels take the free width and wrap, so the
                        // switch is never squeezed off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            // The title and the muted subtitle reuse the card text colours used
                            // elsewhere on this screen.
                            Text("Dark theme", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                            Text("Default dark mode tuned for reviewing photos", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // The switch is fully controlled. It shows uiState.darkTheme and only
                        // reports the requested value, so it moves only once the caller updates
                        // the state it passes back in.
                        Switch(
                            checked = uiState.darkTheme,
                            onCheckedChange = onToggleDarkTheme,
                            modifier = Modifier.testTag("dark_theme_switch")
                        )
                    }
                }

                // Privacy note
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The lock is decorative (null description) and tinted green to match the
                    // success colour of the status text.
                    Icon(
                        imageVector = Icons.Rounded.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = palette.green
                    )
                    // Separates the icon from the note text.
                    Spacer(Modifier.width(8.dp))
                    // Static text. No code on this screen enforces or checks what it says.
                    Text(
                        "On-device only: no internet permission, no cloud uploads, and cleanup always uses Android's 30-day Trash.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
