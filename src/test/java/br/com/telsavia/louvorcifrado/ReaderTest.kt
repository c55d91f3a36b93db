package br.com.telsavia.louvorcifrado

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderTest : AppTestBase() {
    private val castelo = song(
        "castelo", "Castelo Forte",
        "[Verso 1]\nC       G       Am      F\nCastelo forte e abrigo é o Senhor\nDsus4   G\nNele descansa",
    )
    private val graca = song("graca", "Graça Sem Fim", "[Refrão]\n[G]Graça sem fim, [D]que me al[C]cançou", key = "G")

    @Test
    fun theFirstSongShowsWithItsChordsAndTheOtherWithInlineChords() {
        val app = signedIn(castelo, graca)
        listOf("Castelo Forte", "Hinário Livre", "[Verso 1]", "Am", "Castelo forte e abrigo é o Senhor", "Tom: C (original)")
            .forEach { assertTrue(it, compose.has(it)) }
        app.viewModel.selectSong("graca")
        compose.await { compose.has("que me al") }
        assertTrue(compose.has("D") && compose.has("Graça sem fim, ") && !compose.has("[D]"))
    }

    @Test
    fun transposeMovesChordsAndKeyAndBack() {
        val app = signedIn(castelo, graca)
        repeat(2) { compose.onNodeWithContentDescription(copy.transposeUp).performClick() }
        compose.await { compose.has("Tom: D") }
        assertTrue(listOf("D", "A", "Bm", "G").all(compose::has) && !compose.has("Am"))
        repeat(2) { compose.onNodeWithContentDescription(copy.transposeDown).performClick() }
        compose.await { compose.has("Tom: C (original)") && compose.has("Am") }
        app.viewModel.selectSong("graca")
        repeat(2) { compose.onNodeWithContentDescription(copy.transposeDown).performClick() }
        compose.await { compose.has("Tom: F") }
        assertTrue(compose.has("Bb") && !compose.has("A#"))
    }

    @Test
    fun lyricsOnlyHidesChordsAndFontSizeIsStored() {
        signedIn(castelo, graca)
        compose.onNodeWithText(copy.lyricsOnly).performClick()
        compose.await { compose.has(copy.showChords) }
        assertFalse(compose.has("Am") || compose.has("Dsus4"))
        compose.onNodeWithText(copy.showChords).performClick()
        compose.await { compose.has("Am") }
        compose.onNodeWithContentDescription(copy.increaseFont).performClick()
        compose.await { compose.has("${copy.font} 24") }
        compose.await { stored().getJSONObject("settings").getInt("fontSize") == 24 }
    }

    @Test
    fun autoScrollMovesTheSongDownUntilStopped() {
        val long = song("long", "Longa", (1..80).joinToString("\n") { "linha $it" })
        val app = signedIn(long)
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(copy.autoScroll).performClick()
        compose.mainClock.advanceTimeBy(3_000)
        compose.await { !compose.has("linha 1") }
        compose.onNodeWithText(copy.stop).performClick()
        compose.mainClock.advanceTimeBy(100)
        val top = compose.onNodeWithText("linha 40").fetchSemanticsNode().boundsInRoot.top
        compose.mainClock.advanceTimeBy(2_000)
        assertFalse(app.viewModel.state.value.autoScrolling)
        assertEquals(top, compose.onNodeWithText("linha 40").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun tappingAChordShowsItsGuitarAndKeyboardDiagrams() {
        signedIn(castelo)
        compose.onNodeWithText("Am").performClick()
        compose.await { compose.has("${copy.guitar} Am: x 0 2 2 1 0") }
        compose.await { stored().getJSONObject("settings").getString("instrument") == "guitar" }
        compose.onNodeWithText(copy.keyboard).performClick()
        compose.await { compose.has("${copy.keyboard} Am: A C E") }
        compose.onNodeWithText(copy.guitar).performClick()
        compose.onAllNodesWithText("Dsus4").onFirst().performClick()
        compose.await { compose.has(copy.diagramUnavailable) }
    }
}
