package br.com.telsavia.louvorcifrado

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private fun song(id: String, title: String, updatedAt: String, lastOpenedAt: String? = null) =
        NativeSong(id, title, "", "C", "C", createdAt = "2026-01-01", updatedAt = updatedAt, lastOpenedAt = lastOpenedAt)

    @Test
    fun mergeKeepsTheNewerSongTheLatestOpenTimeAndAppendsRemoteOnlySongs() {
        val local = SyncPayload(listOf(song("a", "local a", "2026-02", lastOpenedAt = "2026-05"), song("b", "local b", "2026-03")))
        val remote = SyncPayload(listOf(song("c", "remote c", "2026-01"), song("b", "remote b", "2026-04"), song("a", "remote a", "2026-01", "2026-06")))
        val merged = mergePayload(local, remote).songs
        assertEquals(listOf("local a", "remote b", "remote c"), merged.map { it.title })
        assertEquals("2026-06", merged[0].lastOpenedAt)
        assertEquals("local a", mergePayload(local, SyncPayload(listOf(song("a", "same time", "2026-02")))).songs[0].title)
    }

    @Test
    fun settingsFollowTheStrictlyNewerSide() {
        val local = SyncPayload(settings = ReaderSettings(fontSize = 30), settingsUpdatedAt = "2026-02")
        assertEquals(30, mergePayload(local, SyncPayload(settings = ReaderSettings(fontSize = 20), settingsUpdatedAt = "2026-02")).settings.fontSize)
        val newer = mergePayload(local, SyncPayload(settings = ReaderSettings(fontSize = 20), settingsUpdatedAt = "2026-03"))
        assertEquals(20 to "2026-03", newer.settings.fontSize to newer.settingsUpdatedAt)
    }

    @Test
    fun payloadSurvivesAJsonRoundTrip() {
        val payload = SyncPayload(
            listOf(
                NativeSong("a", "Título", "Artista", "F", "F Bb\nLinha", "https://x/", "Cifra Club", true, "2026-01", "2026-02", true, "2026-03"),
                song("b", "Sem extras", "2026-02").copy(faithPolicyAccepted = false),
            ),
            ReaderSettings(30, 4, true, ReaderInstrument.KEYBOARD, "dark", "es"),
            "2026-04",
        )
        assertEquals(payload, NativeJson.parsePayload(JSONObject(NativeJson.payloadToJson(payload).toString())))
        val clamped = NativeJson.parsePayload(JSONObject("""{"settings":{"fontSize":99,"scrollSpeed":0,"instrument":"harp"}}"""))
        assertEquals(ReaderSettings(fontSize = 38, scrollSpeed = 1), clamped.settings)
    }
}
