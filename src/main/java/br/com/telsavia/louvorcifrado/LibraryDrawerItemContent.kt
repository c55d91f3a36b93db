/*
 * Draws one song row of the library list: a document icon tile, title, artist, an optional
 * matching line from the song body, and a favorite toggle. A lazy list calls invoke with each
 * index into items. The helper functions pick the snippet by comparing accent-stripped lowercase
 * body lines against normalizedQuery, which is not normalized here, so callers must pass it
 * already run through normalizeSearch.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer

/**
 * Holds the data and callbacks shared by every row; state supplies the active song for
 * highlighting and copy supplies the favorite button labels.
 */
class LibraryDrawerItemContent(
    val items: List<NativeSong>,
    val onSelect: (NativeSong) -> Unit,
    val state: NativeUiState,
    val onToggleFavorite: (NativeSong) -> Unit,
    val normalizedQuery: String,
    val copy: NativeLabels,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val song = items[index]
        // The remembered click lambda keeps the same object until onSelect or song changes;
        // tapping anywhere on the row selects the song.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, song) { { onSelect(song) } })
                .background(
                    if (song.id == state.activeSong?.id) {
                        // Rows match the active song by id, not equality, so it stays highlighted
                        // when other fields such as favorite differ; with no active song every row
                        // is transparent.
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 36dp tile holding a 20dp decorative icon, hence no content description.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Description, contentDescription = null, modifier = Modifier.size(20.dp))
                }
            }
            // weight(1f) gives the text column the width left beside the tile and the favorite
            // button, so a long title ellipsizes instead of pushing the button away.
            Column(
                Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    song.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    song.artist,
                    maxLines = 1,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A third line appears only for a non-blank query found in some body line: for
                // query "graca", the line "  Sublime graça " yields "Sublime graça", while a match
                // in the title alone adds nothing.
                matchingSnippet(song.body, normalizedQuery)?.let { snippet ->
                    Text(
                        snippet,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Serif,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            IconButton(onClick = remember(onToggleFavorite, song) { { onToggleFavorite(song) } }) {
                // Icon, label and tint all follow song.favorite; the label names what a tap will
                // do, so a favorite reads as removeFavorite.
                Icon(
                    if (song.favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = if (song.favorite) copy.removeFavorite else copy.addFavorite,
                    tint = if (song.favorite) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Trimmed, lowercase and without accents, so "Graça" and "graca" compare equal.
 */
internal fun normalizeSearch(value: String): String =
    Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

/**
 * The first body line that holds the normalized query, or null when the query is blank or no line
 * holds it (a match in the title or artist alone).
 */
internal fun matchingSnippet(body: String, normalizedQuery: String): String? =
    if (normalizedQuery.isBlank()) null
    else body.lineSequence().map(String::trim).firstOrNull { normalizeSearch(it).contains(normalizedQuery) }
