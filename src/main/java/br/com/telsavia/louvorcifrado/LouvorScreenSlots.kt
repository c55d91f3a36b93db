/*
 * Holds ready-made composable lambdas for icons and one text line, kept as values so each can be
 * passed straight into a `@Composable () -> Unit` slot. None of them takes parameters or state, so
 * every call draws the same content. Each icon passes a null contentDescription, which marks it as
 * decorative to accessibility services.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SettingsAccessibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object LouvorScreenSlots {
    /**
     * The only slot here with its own padding, size and tint; it uses onPrimary, so it reads
     * correctly only on a primary-coloured surface, while the others keep Icon's default size and
     * tint.
     */
    internal val bookIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Book,
            contentDescription = null,
            modifier = Modifier.padding(18.dp).size(28.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = null)
    }

    internal val linkIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Link, contentDescription = null)
    }

    /**
     * Shows a fixed example address as plain text; nothing here opens it or reacts to taps.
     */
    internal val cifraclubText: @Composable () -> Unit = {
        Text(text = "https://www.cifraclub.com.br/…")
    }

    internal val settingsAccessibilityIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.SettingsAccessibility, contentDescription = null)
    }

    /**
     * Draws the same Search icon as searchIcon, with the same defaults.
     */
    internal val catalogSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = null)
    }
}
