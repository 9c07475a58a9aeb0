/*
 * Root composable content: it builds an image loader tied to the current context, collects the
 * view model's UI state with lifecycle awareness, and wraps the app in the theme, with the loader
 * handed down through a composition local.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.GroundhogCleanViewModel
import com.example.ui.components.LocalAppImageLoader
import com.example.ui.theme.GroundhogCleanTheme
import com.example.util.createLocalOnlyImageLoader

internal val mainActivityContent: @Composable () -> Unit =
    {
        val context = LocalContext.current
        // Local-only image loader, recreated only when the context changes.
        val imageLoader = remember(context) {
            createLocalOnlyImageLoader(context)
        }

        val viewModel: GroundhogCleanViewModel = viewModel()
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()

        CompositionLocalProvider(LocalAppImageLoader provides imageLoader) {
            // Dark mode follows uiState.darkTheme, so changing that state recomposes the theme.
            GroundhogCleanTheme(darkTheme = uiState.darkTheme) {
                // The app gets this same view model instance, sharing the state read above.
                GroundhogCleanApp(viewModel)
            }
        }
    }
