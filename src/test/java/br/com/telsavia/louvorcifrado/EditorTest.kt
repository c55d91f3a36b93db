/*
 * Covers the song editor: creating, editing and cancelling, importing from a link, opening a hymn
 * from the catalog, and the release notes dialog. Saves are checked through the revision that the
 * stub server keeps, which is 1 after sign-in with one song, and each accepted save raises it by
 * one.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest : AppTestBase() {
    private val castelo = song("castelo", "Castelo Forte", "C G\nCastelo forte é o Senhor")

    @Test
    fun newSongIsSavedOnlyWithTitleAndPolicyBox() {
        signedIn(castelo)
        openDrawer()
        compose.onNodeWithText(copy.newSong).performScrollTo().performClick()
        compose.await { compose.has(copy.policyConfirmation) }
        // Save is pressed with an empty title first; it is refused and the form stays open.
        compose.onNodeWithText(copy.save).performClick()
        compose.onNodeWithText(copy.title).performTextInput("Hino Novo")
        compose.onNodeWithText(copy.save).performClick()
        compose.await { compose.has(copy.policyConfirmation) }
        // A title alone is not enough: without the policy box ticked the server revision stays at
        // 1.
        assertEquals(1, revision())
        compose.onNodeWithText(copy.policyConfirmation).performClick()
        compose.onNodeWithText(copy.save).performClick()
        compose.await { !compose.has(copy.policyConfirmation) && revision() == 2 }
        assertEquals("Hino Novo", stored().getJSONArray("songs").getJSONObject(0).getString("title"))
        // An empty artist field is saved as the localized unknown-artist label.
        assertEquals(copy.unknownArtist, stored().getJSONArray("songs").getJSONObject(0).getString("artist"))
    }

    @Test
    fun editChangesTheBodyAndCancelKeepsIt() {
        signedIn(castelo)
        compose.onNodeWithContentDescription(copy.edit).performClick()
        compose.await { compose.has(copy.chordAndLyrics) }
        compose.onNodeWithText(copy.chordAndLyrics).performTextReplacement("D A\nCastelo novo")
        // Cancel discards the replaced body, so the original lyric line is still shown and the
        // later save is the one that takes the revision to 2.
        compose.onNodeWithText(copy.cancel).performClick()
        compose.await { !compose.has(copy.chordAndLyrics) }
        assertTrue(compose.has("Castelo forte é o Senhor"))
        compose.onNodeWithContentDescription(copy.edit).performClick()
        compose.onNodeWithText(copy.chordAndLyrics).performTextReplacement("D A\nCastelo novo")
        compose.onNodeWithText(copy.save).performClick()
        compose.await { compose.has("Castelo novo") && revision() == 2 }
    }

    @Test
    fun importOpensTheSavedPageForReviewAndAnUnknownLinkFails() {
        signedIn(castelo)
        compose.onNodeWithContentDescription(copy.importAction).performClick()
        compose.onNodeWithText(copy.cifraClubUrl).performTextInput("https://www.cifraclub.com.br/nao/existe/")
        compose.onNodeWithText(copy.continueToReview).performClick()
        // This link makes the import fail, and the typed URL stays in the field, where the next
        // step replaces it.
        compose.await { compose.has(copy.importFailed) }
        compose.onNodeWithText("https://www.cifraclub.com.br/nao/existe/")
            .performTextReplacement("https://www.cifraclub.com.br/martinho-lutero/castelo-forte/")
        compose.onNodeWithText(copy.continueToReview).performClick()
        compose.await { compose.has(copy.policyConfirmation) }
        assertTrue(compose.has("Castelo Forte") && compose.has("Martinho Lutero") && compose.has("C"))
        // The imported body must keep its column spacing, so chords stay aligned over the lyric
        // below them.
        assertTrue(compose.screenTexts().any { "C              G      Am     F\nCastelo forte & abrigo" in it })
        // Save is pressed without a click on the policy box and still raises the revision to 2.
        compose.onNodeWithText(copy.save).performClick()
        compose.await { revision() == 2 }
        assertEquals("Martinho Lutero", stored().getJSONArray("songs").getJSONObject(0).getString("artist"))
    }

    @Test
    fun catalogSearchAndChooseOpensTheHymnInTheEditor() {
        signedIn(castelo)
        openDrawer()
        compose.onNodeWithText(copy.hymnCatalog).performScrollTo().performClick()
        compose.await { compose.has("1. Louvor da Manhã") && compose.has("3. Doxology") }
        // Catalog search ignores accents too: graca matches 2. Graça Sem Fim and hides hymn 1.
        compose.onNodeWithText(copy.searchHymns).performTextInput("graca")
        compose.await { !compose.has("1. Louvor da Manhã") }
        compose.onNodeWithText("2. Graça Sem Fim").performClick()
        // Choosing a hymn opens the editor with its source filled as the catalog name and number.
        compose.await { compose.has("${copy.source}: Hinário Livre nº 2") && compose.has("Hinário Livre nº 2") }
    }

    @Test
    fun whatsNewListsReleasesAndFailuresShowWithTheServerStopped() {
        signedIn(castelo)
        openDrawer()
        compose.onNodeWithText(copy.whatsNew).performScrollTo().performClick()
        compose.await { compose.has("0.4.2 · 2026-11-20") && compose.has("• Diagramas de teclado.") }
        compose.onNodeWithText(copy.close).performClick()
        // Once the stub is stopped, fetches fail, and releases and catalog must each show their
        // own unavailable message instead of the list shown before.
        stub.stop()
        openDrawer()
        compose.onNodeWithText(copy.whatsNew).performScrollTo().performClick()
        compose.await { compose.has(copy.releasesUnavailable) }
        openDrawer()
        compose.onNodeWithText(copy.hymnCatalog).performScrollTo().performClick()
        compose.await { compose.has(copy.catalogUnavailable) }
    }
}
