/*
 * Exercises the navigation drawer for a signed-in account holding three songs: search, the All,
 * Recent and Favorites filters, favorites, language and theme, the accessibility settings shortcut
 * and sign-out. Each test opens the drawer through the menu button and waits on on-screen texts,
 * then checks what the stub server stored where a change must persist.
 */
package br.com.telsavia.louvorcifrado

import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerTest : AppTestBase() {
    private val songs = arrayOf(
        song("a", "Castelo Forte", "C G\nCastelo forte é o Senhor"),
        song("b", "Graça Sem Fim", "G D\nMeu coração já se alegrou"),
        song("c", "Louvor da Manhã", "C F\nDesperta, ó alma"),
    )

    @Test
    fun searchIgnoresAccentsAndShowsTheMatchingLine() {
        signedIn(*songs)
        openDrawer()
        assertTrue(songs.all { compose.has(it.title) })
        // Search ignores accents and case: coracao finds Meu coração já se alegrou, and that line
        // is shown as the match under its title.
        compose.onNodeWithText(copy.searchSongs).performTextInput("coracao")
        compose.await { !compose.has("Louvor da Manhã") }
        assertTrue(compose.has("Graça Sem Fim") && compose.has("Meu coração já se alegrou"))
        // The typed query becomes the field's node text, which is how the field is found for
        // replacement.
        compose.onNodeWithText("coracao").performTextReplacement("nada disso")
        compose.await { compose.has(copy.noSongsFound) }
    }

    @Test
    fun selectingASongShowsItAndPutsItFirstUnderRecent() {
        signedIn(*songs)
        openDrawer()
        compose.onNodeWithText(copy.recent).performClick()
        // No song has been opened yet, so the Recent filter starts empty.
        compose.await { compose.has(copy.noSongsFound) }
        compose.onNodeWithText(copy.all).performClick()
        compose.onNodeWithText("Louvor da Manhã").performClick()
        // Choosing a song closes the drawer and shows its body.
        compose.await { !compose.has("Close navigation menu") && compose.has("Desperta, ó alma") }
        openDrawer()
        compose.onNodeWithText(copy.recent).performClick()
        // Only the song just opened is listed under Recent.
        compose.await { !compose.has("Castelo Forte") && compose.has("Louvor da Manhã") }
    }

    @Test
    fun theHeartMarksAFavoriteOnTheServer() {
        signedIn(*songs)
        openDrawer()
        compose.onNodeWithText(copy.favorites).performClick()
        compose.await { compose.has(copy.noSongsFound) }
        compose.onNodeWithText(copy.all).performClick()
        // The first heart must belong to the song stored first, since the server check below reads
        // the song at index 0.
        compose.onAllNodesWithContentDescription(copy.addFavorite).onFirst().performClick()
        compose.onNodeWithText(copy.favorites).performClick()
        compose.await { compose.has(copy.removeFavorite) && !compose.has("Graça Sem Fim") }
        compose.await { stored().getJSONArray("songs").getJSONObject(0).optBoolean("favorite") }
    }

    @Test
    fun languageAndThemeChangeAndAreStored() {
        val app = signedIn(*songs)
        openDrawer()
        // Locale chips are found by their code, and en switches every label at once.
        compose.onNodeWithText("en").performScrollTo().performClick()
        compose.await { compose.has("Sign out") && compose.has("Language") }
        compose.onNodeWithText("Use dark theme").performScrollTo().performClick()
        compose.await { compose.has("Use light theme") }
        // The view model holds the new theme at once, while the stored settings are polled until
        // the upload lands.
        assertEquals("dark", app.viewModel.state.value.payload!!.settings.theme)
        compose.await { stored().getJSONObject("settings").let { it.getString("locale") == "en" && it.getString("theme") == "dark" } }
        compose.onNodeWithText("Use light theme").performClick()
        compose.await { compose.has("Use dark theme") }
    }

    @Test
    fun signOutReturnsToSignInAndAccessibilitySettingsOpen() {
        val app = signedIn(*songs)
        openDrawer()
        compose.onNodeWithText(copy.openAccessibilitySettings).performScrollTo().performClick()
        // The shortcut starts the system accessibility settings screen and closes the drawer.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app.get()).nextStartedActivity.action)
        compose.await { !compose.has("Close navigation menu") }
        openDrawer()
        compose.onNodeWithText(copy.signOut).performScrollTo().performClick()
        compose.await { compose.has(copy.continueWithGoogle) }
        // Sign-out clears the authenticated flag, not just the screen.
        assertFalse(app.viewModel.state.value.authenticated)
    }
}
