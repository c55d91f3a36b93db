/*
 * Checks the chord and text helpers with fixed inputs and no Android host: chord-line detection,
 * transposition with key-dependent sharp or flat spelling, splitting and stripping of bracketed
 * inline chords, label fallback and search snippets. Each test calls a helper directly and
 * compares exact strings, so any change in spacing or spelling shows up here.
 */
package br.com.telsavia.louvorcifrado

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChordToolsTest {
    @Test
    fun chordLinesAreToldFromLyricLines() {
        // Bars, parentheses, a trailing comma-free repeat mark such as x2 and slash basses must
        // not stop a line from counting as chords.
        assertTrue(isChordLine("C  G/B | Am7  (F) x2"))
        assertTrue(isChordLine("Dsus4  A7M  Bº  E7(9)"))
        assertFalse(isChordLine("Dia de louvor"))
        assertFalse(isChordLine("[Verso 1]"))
        // A line that starts with a note letter but goes on with a word, as in A casa, must still
        // read as lyrics.
        assertFalse(isChordLine("A casa"))
        assertFalse(isChordLine("  "))
    }

    @Test
    fun transposeSpellsSharpsOrFlatsByKeyAndKeepsSlashBass() {
        assertEquals("D A Bm G", transposeChordLine("C G Am F", 2, "C"))
        assertEquals("Bb", transposeChord("Ab", 2, "F"))
        // Same shift, different key: a step of 1 from F is spelled Gb in key F but F# in key C, as
        // the next line checks.
        assertEquals("Gb", transposeChord("F", 1, "F"))
        assertEquals("F#", transposeChord("F", 1, "C"))
        assertEquals("C#m", transposeChord("Bm", 2, "Bm"))
        assertEquals("D/F#", transposeChord("C/E", 2, "C"))
        assertEquals("B", transposeChord("C", -1, "C"))
        // A zero shift returns the chord as written, even when the key would spell that note as a
        // flat.
        assertEquals("A#", transposeChord("A#", 0, "F"))
        assertEquals("(G7),", transposeChordLine("(F7),", 2, "C"))
    }

    @Test
    fun inlineChordsSplitStripAndCollect() {
        assertEquals(
            listOf(InlineChordPart("D", "D"), InlineChordPart("Graça "), InlineChordPart("[Refrão]"), InlineChordPart(" fim")),
            inlineChordParts("[C]Graça [Refrão] fim", 2, "C"),
        )
        assertEquals("Graça [Refrão] fim", stripInlineChords("[C]Graça [Refrão] fim"))
        assertEquals(listOf(InlineChordPart("")), inlineChordParts("", 0, "C"))
        assertEquals(listOf("D", "A", "Bm", "G"), collectChords("C G\nlinha [Am]e [C]mais\n[F]", 2, "C"))
    }

    @Test
    fun labelsFallBackToPortuguese() {
        assertEquals("Sign out", labels("en").signOut)
        assertEquals("Cerrar sesión", labels("es").signOut)
        assertEquals("Sair da conta", labels("fr").signOut)
    }

    @Test
    fun searchSnippetIsTheBodyLineThatHoldsTheQuery() {
        val body = "[Verso]\nC  G\nCoração em paz\nfim"
        assertEquals("Coração em paz", matchingSnippet(body, normalizeSearch(" CORACAO ")))
        assertNull(matchingSnippet(body, ""))
        assertNull(matchingSnippet(body, "castelo"))
    }
}
