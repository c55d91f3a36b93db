/*
 * Wraps the app's HTTP calls to its site and auth server: PKCE sign-in, account state, repertoire
 * sync, song import and static JSON feeds. Calls go through openConnection, which attaches the
 * bearer token stored in SharedPreferences, and most go through request, which runs on the IO
 * dispatcher and turns non-2xx statuses into NativeApiException unless the caller lists them as
 * allowed. Sign-in runs in order: prepareAuthorization yields a URL and verifier, the verifier is
 * kept until the redirect, then exchangeCode trades the code for a token. Sync works by revision:
 * loadRepertoire fetches, pushRepertoire sends against a base revision, and watchRevisions streams
 * revision notices.
 */
package br.com.telsavia.louvorcifrado

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NativeApi(context: Context) {
    /**
     * Both token and pendingVerifier live in this private preferences file, so they survive
     * process restarts.
     */
    private val preferences =
        context.getSharedPreferences("native_auth", Context.MODE_PRIVATE)
    var token: String?
        get() = preferences.getString("access_token", null)
        set(value) {
            // Assigning null removes the key instead of storing an empty value; openConnection
            // reads token on every call, so a change affects the next request.
            preferences.edit().apply {
                if (value == null) remove("access_token") else putString("access_token", value)
            }.apply()
        }

    /**
     * Persists the PKCE verifier between opening the browser sign-in and calling exchangeCode with
     * the returned code.
     */
    var pendingVerifier: String?
        get() = preferences.getString("pending_pkce_verifier", null)
        set(value) {
            preferences.edit().apply {
                if (value == null) remove("pending_pkce_verifier")
                else putString("pending_pkce_verifier", value)
            }.apply()
        }

    // Builds the PKCE authorization URL; returns the URL and the verifier to keep for the code exchange.
    fun prepareAuthorization(): Pair<String, String> {
        // 32 random bytes give a 43-character URL-safe string with no padding or line breaks,
        // usable directly as a query value.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
            Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        // The challenge is the SHA-256 of the verifier's characters, encoded the same way; a
        // 32-byte digest also gives 43 characters.
        val challenge =
            Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
        val url = Uri.parse("$AUTH_URL/authorize").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
            .toString()
        return url to verifier
    }

    /**
     * The verifier must be the one from the same prepareAuthorization call; a missing or blank
     * access_token raises NativeApiException with an empty message.
     */
    suspend fun exchangeCode(code: String, verifier: String): String {
        val response = request(
            "$AUTH_URL/token",
            "POST",
            JSONObject()
                .put("code", code)
                .put("code_verifier", verifier)
                .put("client_id", CLIENT_ID)
        )
        return JSONObject(response.body).optString("access_token")
            .ifBlank { throw NativeApiException("") }
    }

    /**
     * Any non-2xx status throws before parsing; NativeJson.parseUser may return null for the
     * parsed body.
     */
    suspend fun authState(): NativeUser? =
        NativeJson.parseUser(JSONObject(request("$SITE_URL/api/auth/me").body))

    suspend fun logout() {
        try {
            request("$SITE_URL/api/auth/logout", "POST", JSONObject())
        } catch (error: NativeApiException) {
            // A 401 still clears the stored token; any other failure propagates and leaves the
            // token in place.
            if (error.status != 401) throw error
        }
        token = null
    }

    suspend fun loadRepertoire(since: Int? = null): RemoteState? {
        // For example, since = 12 requests "/api/sync/repertoire?since=12"; null omits the
        // parameter.
        val path = since?.let { "/api/sync/repertoire?since=$it" } ?: "/api/sync/repertoire"
        val response = request("$SITE_URL$path", allowStatuses = setOf(204, 404))
        // Statuses 204 and 404 both return null, so callers cannot tell them apart.
        return if (response.status == 204 || response.status == 404) null
        else NativeJson.parseRemote(JSONObject(response.body))
    }

    suspend fun createRepertoire(payload: SyncPayload): RemoteState {
        val response = request(
            "$SITE_URL/api/sync/repertoire",
            "POST",
            JSONObject().put("payload", NativeJson.payloadToJson(payload))
        )
        return NativeJson.parseRemote(JSONObject(response.body))
    }

    suspend fun pushRepertoire(revision: Int, payload: SyncPayload): PushResult {
        val response = request(
            "$SITE_URL/api/sync/repertoire",
            "PUT",
            JSONObject()
                .put("baseRevision", revision)
                .put("payload", NativeJson.payloadToJson(payload)),
            allowStatuses = setOf(409)
        )
        // On 409 the server's current state comes back in the second field with a null revision;
        // otherwise the first field holds the new revision.
        return if (response.status == 409) {
            PushResult(null, NativeJson.parseRemote(JSONObject(response.body)))
        } else {
            PushResult(JSONObject(response.body).getInt("revision"), null)
        }
    }

    suspend fun importCifra(
        sourceUrl: String, reviewRequired: Boolean
    ): SongDraft {
        val response = request(
            "$SITE_URL/api/import-cifra",
            "POST",
            JSONObject()
                .put("url", sourceUrl)
                .put("contentPolicyAccepted", !reviewRequired)
                .put("reviewRequired", reviewRequired)
        )
        return NativeJson.parseDraft(JSONObject(response.body))
            .copy(faithPolicyAccepted = !reviewRequired)
    }

    suspend fun releases(): List<ReleaseNote> =
        NativeJson.parseReleases(JSONArray(request("$SITE_URL/releases.json").body))

    suspend fun appVersion(): AppVersion =
        NativeJson.parseVersion(JSONObject(request("$SITE_URL/app-version.json").body))

    suspend fun catalog(): List<CatalogHymn> =
        NativeJson.parseCatalog(JSONObject(request("$SITE_URL/catalog/hymns-v1.json").body))

    // Listens to the server-sent event stream and reports each positive revision from "ready" or "change" events.
    suspend fun watchRevisions(onRevision: (Int) -> Unit) {
        withContext(Dispatchers.IO) {
            val connection = openConnection("$SITE_URL/api/sync/repertoire/events", "GET")
            connection.setRequestProperty("Accept", "text/event-stream")
            // Longer than the 15-second default from openConnection so a quiet stream can wait up
            // to 35 seconds; exceeding it makes readLine throw SocketTimeoutException.
            connection.readTimeout = 35_000
            try {
                val status = connection.responseCode
                if (status !in 200..299) throw responseException(connection, status)
                BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    var eventName = ""
                    // Cancellation is checked only between lines, so a blocked readLine returns
                    // only on the next line, the timeout or the end of the stream.
                    while (coroutineContext.isActive) {
                        val line = reader.readLine() ?: break
                        when {
                            line.startsWith("event:") ->
                                eventName = line.removePrefix("event:").trim()
                            // The event name persists until a blank line; "event: change", "data:
                            // {\"revision\":7}" reports 7, while data under other events is
                            // ignored and a missing revision reads as 0 and is skipped.
                            line.startsWith("data:") &&
                                (eventName == "ready" || eventName == "change") -> {
                                    val revision = JSONObject(line.removePrefix("data:").trim())
                                        .optInt("revision")
                                    if (revision > 0) onRevision(revision)
                                }
                            line.isEmpty() -> eventName = ""
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Reads the whole body before disconnecting, so callers get a plain string; a status listed in
     * allowStatuses is returned instead of thrown.
     */
    private suspend fun request(
        url: String,
        method: String = "GET",
        body: JSONObject? = null,
        allowStatuses: Set<Int> = emptySet()
    ): NativeResponse = withContext(Dispatchers.IO) {
        val connection = openConnection(url, method)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written and closed before responseCode is read, which sends the
                // request.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            if (status !in 200..299 && status !in allowStatuses) {
                throw responseException(connection, status)
            }
            // For an allowed non-2xx status the body comes from errorStream; a missing stream
            // yields an empty string.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            NativeResponse(status, text)
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-store")
            // Without a stored token the request goes out unauthenticated.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    private fun responseException(
        connection: HttpURLConnection, status: Int
    ): NativeApiException {
        val body = connection.errorStream
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        // A JSON body such as {"error":"forbidden"} gives "forbidden"; a non-JSON body or blank
        // field gives an empty message.
        val message = try {
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
        return NativeApiException(message.orEmpty(), status)
    }

    companion object {
        // The system properties point runs and tests at a server on this machine.
        val SITE_URL: String get() = System.getProperty("louvor.site.url") ?: "https://app.songbook.example"
        val AUTH_URL: String get() = System.getProperty("louvor.auth.url") ?: "https://auth.songbook.example"
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val REDIRECT_URI = "br.com.telsavia.louvorcifrado://auth"
    }
}
