package br.com.telsavia.louvorcifrado

import LouvorStub
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTestBase() {
    private val castelo = song("a", "Castelo Forte", "C G\nCastelo forte")
    private val graca = song("b", "Graça Sem Fim", "G D\nGraça")

    /** Another client's change of song b, stored with the stand-in's current revision. */
    private fun otherClientRenames(title: String) =
        stub.put(LouvorStub.DEFAULT_ACCOUNT, NativeJson.payloadToJson(SyncPayload(listOf(castelo, graca.copy(title = title, updatedAt = "2026-12-10T00:00:00Z")))).toString())

    @Test
    fun changesArePushedAndServerEventsBringOtherClientsChanges() {
        val app = signedIn(castelo, graca)
        app.viewModel.toggleFavorite("a")
        compose.await { revision() == 2 }
        assertTrue(stored().getJSONArray("songs").getJSONObject(0).getBoolean("favorite"))
        otherClientRenames("Graça Renovada")
        compose.await { app.viewModel.state.value.payload!!.songs.any { it.title == "Graça Renovada" } }
        assertTrue(app.viewModel.state.value.payload!!.songs.first { it.id == "a" }.favorite)
    }

    @Test
    fun aStaleRevisionGetsAConflictThatIsMergedAndRetried() {
        val app = signedIn(castelo, graca)
        otherClientRenames("Graça Renovada")
        app.viewModel.toggleFavorite("a")
        compose.await { revision() == 3 }
        val songs = stored().getJSONArray("songs")
        assertTrue(songs.getJSONObject(0).getBoolean("favorite"))
        assertEquals("Graça Renovada", songs.getJSONObject(1).getString("title"))
        compose.await { app.viewModel.state.value.payload!!.songs.map { it.title } == listOf("Castelo Forte", "Graça Renovada") }
    }

    @Test
    fun aFailedPushLeavesAPendingNoticeThatTryAgainClears() {
        val app = signedIn(castelo, graca)
        System.setProperty("louvor.site.url", "http://localhost:1")
        app.viewModel.toggleFavorite("a")
        compose.await { compose.has(copy.changePending) && compose.has(copy.tryAgain) }
        assertEquals(1, revision())
        pointAt(stub)
        compose.onNodeWithText(copy.tryAgain).performClick()
        compose.await { revision() == 2 && !compose.has(copy.changePending) }
        assertTrue(stored().getJSONArray("songs").getJSONObject(0).getBoolean("favorite"))
    }
}
