/*
 * Converts org.json trees into the app's model types and back: user sessions, synced songs with
 * reader settings, song drafts, release notes, version info and hymn catalog entries. Readers use
 * the extension helpers, so missing arrays become empty lists and non-object or blank entries are
 * dropped. Required fields are read with getX and throw JSONException when absent. parsePayload
 * and payloadToJson form a pair: optional song fields are written only when set, and parseSong
 * reads their absence back as null or false.
 */
package br.com.telsavia.louvorcifrado

import org.json.JSONArray
import org.json.JSONObject

object NativeJson {
    fun parseUser(value: JSONObject): NativeUser? {
        // A missing authenticated flag reads as false, so such a response yields no user.
        if (!value.optBoolean("authenticated")) {
            return null
        }

        // An authenticated response without a user object still yields null; a missing email
        // becomes an empty string.
        val user = value.optJSONObject("user") ?: return null
        return NativeUser(
            email = user.optString("email"),
            name = user.nullableString("name"),
            picture = user.nullableString("picture")
        )
    }

    /**
     * Both keys are required: getInt throws if revision is missing or not numeric.
     */
    fun parseRemote(value: JSONObject): RemoteState = RemoteState(
        revision = value.getInt("revision"),
        payload = parsePayload(value.getJSONObject("payload"))
    )

    fun parsePayload(value: JSONObject): SyncPayload {
        // An absent songs array gives an empty list and non-object entries are skipped, but a song
        // lacking id, title, body, createdAt or updatedAt throws.
        val songs = value.optJSONArray("songs").orEmpty().mapObjects(::parseSong)
        val settings = value.getJSONObject("settings")
        val instrument = ReaderInstrument.fromWire(settings.optString("instrument"))
        // Out-of-range values are clamped, not rejected: a fontSize of 40 becomes 38 and a
        // scrollSpeed of 0 becomes 1; missing values default to 23 and 2.
        return SyncPayload(
            songs = songs,
            settings = ReaderSettings(
                fontSize = settings.optInt("fontSize", 23).coerceIn(16, 38),
                scrollSpeed = settings.optInt("scrollSpeed", 2).coerceIn(1, 5),
                lyricsOnly = settings.optBoolean("lyricsOnly"),
                instrument = instrument,
                theme = settings.optString("theme", "light"),
                locale = settings.optString("locale", "pt-BR")
            ),
            settingsUpdatedAt = value.optString("settingsUpdatedAt", "1970-01-01T00:00:00.000Z")
        )
    }

    /**
     * faithPolicyAccepted and favorite read as false when absent, even though NativeSong defaults
     * faithPolicyAccepted to true.
     */
    private fun parseSong(value: JSONObject): NativeSong = NativeSong(
        id = value.getString("id"),
        title = value.getString("title"),
        artist = value.optString("artist"),
        originalKey = value.optString("originalKey", "C"),
        body = value.getString("body"),
        sourceUrl = value.nullableString("sourceUrl"),
        sourceLabel = value.nullableString("sourceLabel"),
        faithPolicyAccepted = value.optBoolean("faithPolicyAccepted"),
        createdAt = value.getString("createdAt"),
        updatedAt = value.getString("updatedAt"),
        favorite = value.optBoolean("favorite"),
        lastOpenedAt = value.nullableString("lastOpenedAt")
    )

    /**
     * Null sourceUrl, sourceLabel and lastOpenedAt are left out, and favorite is written only when
     * true, so the output round-trips through parsePayload.
     */
    fun payloadToJson(payload: SyncPayload): JSONObject = JSONObject()
        .put("songs", JSONArray().apply {
            payload.songs.forEach { song ->
                put(
                    JSONObject()
                        .put("id", song.id)
                        .put("title", song.title)
                        .put("artist", song.artist)
                        .put("originalKey", song.originalKey)
                        .put("body", song.body)
                        .put("faithPolicyAccepted", song.faithPolicyAccepted)
                        .put("createdAt", song.createdAt)
                        .put("updatedAt", song.updatedAt)
                        .apply {
                            song.sourceUrl?.let { put("sourceUrl", it) }
                            song.sourceLabel?.let { put("sourceLabel", it) }
                            if (song.favorite) put("favorite", true)
                            song.lastOpenedAt?.let { put("lastOpenedAt", it) }
                        }
                )
            }
        })
        .put(
            "settings",
            JSONObject()
                .put("fontSize", payload.settings.fontSize)
                .put("scrollSpeed", payload.settings.scrollSpeed)
                .put("lyricsOnly", payload.settings.lyricsOnly)
                .put("instrument", payload.settings.instrument.wireValue)
                .put("theme", payload.settings.theme)
                .put("locale", payload.settings.locale)
        )
        .put("settingsUpdatedAt", payload.settingsUpdatedAt)

    /**
     * Drafts always start with faithPolicyAccepted false, whatever the incoming object holds;
     * missing text fields become empty strings and originalKey defaults to C.
     */
    fun parseDraft(value: JSONObject): SongDraft = SongDraft(
        title = value.optString("title"),
        artist = value.optString("artist"),
        originalKey = value.optString("originalKey", "C"),
        body = value.optString("body"),
        sourceUrl = value.nullableString("sourceUrl"),
        sourceLabel = value.nullableString("sourceLabel"),
        faithPolicyAccepted = false
    )

    /**
     * Non-object entries are skipped, a missing versionCode reads as 0, and blank notes are
     * dropped.
     */
    fun parseReleases(value: JSONArray): List<ReleaseNote> = value.mapObjects { item ->
        ReleaseNote(
            versionCode = item.optInt("versionCode"),
            versionName = item.optString("versionName"),
            publishedAt = item.optString("publishedAt"),
            notes = item.optJSONArray("notes").orEmpty().mapStrings()
        )
    }

    fun parseVersion(value: JSONObject): AppVersion = AppVersion(
        versionCode = value.optInt("versionCode"),
        versionName = value.optString("versionName"),
        notes = value.optJSONArray("notes").orEmpty().mapStrings()
    )

    /**
     * Unlike parseSong, entries with missing fields get empty strings or 0 instead of failing.
     */
    fun parseCatalog(value: JSONObject): List<CatalogHymn> =
        value.optJSONArray("hymns").orEmpty().mapObjects { item ->
            CatalogHymn(
                id = item.optString("id"),
                hymnal = item.optString("hymnal"),
                number = item.optInt("number"),
                title = item.optString("title"),
                body = item.optString("body"),
            )
        }
}
