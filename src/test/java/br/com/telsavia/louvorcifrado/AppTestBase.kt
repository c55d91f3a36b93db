package br.com.telsavia.louvorcifrado

import LouvorStub
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.nio.file.Paths
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * A fresh stand-in server per test, and MainActivity started as the host starts it; both are
 * stopped afterwards so that no view model of one test runs on in the next.
 */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    val copy = labels("pt-BR")
    val stub: LouvorStub = LouvorStub(0, Paths.get("stubs")).start().also(::pointAt)
    private val started = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        // The view model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
    }

    /** Signs in through the browser as the app's user does, with these songs on the stand-in. */
    fun signedIn(vararg songs: NativeSong): ActivityController<MainActivity> {
        if (songs.isNotEmpty()) stub.put(LouvorStub.DEFAULT_ACCOUNT, NativeJson.payloadToJson(SyncPayload(songs.toList())).toString())
        val app = launch()
        compose.onNodeWithText(copy.continueWithGoogle).performClick()
        browserSignIn(app)
        compose.await { compose.has(copy.openRepertoire) }
        return app
    }

    fun openDrawer() {
        compose.onNodeWithContentDescription(copy.openRepertoire).performClick()
        compose.await { compose.has("Close navigation menu") }
    }

    fun song(id: String, title: String, body: String, key: String = "C", artist: String = "Hinário Livre") =
        NativeSong(id, title, artist, key, body, createdAt = "2026-12-01T10:00:00Z", updatedAt = "2026-12-01T10:00:00Z")

    /** The revision that the stand-in stores for the signed-in account. */
    fun revision() = stub.repertoire(LouvorStub.DEFAULT_ACCOUNT)!!.substringAfter(":").substringBefore(",").toInt()

    /** The stand-in's stored payload of the signed-in account. */
    fun stored(): JSONObject = JSONObject(stub.repertoire(LouvorStub.DEFAULT_ACCOUNT)!!).getJSONObject("payload")

    /** The view model that the activity holds. */
    val ActivityController<MainActivity>.viewModel: LouvorViewModel
        get() = ViewModelProvider(get())[LouvorViewModel::class.java]

    @After
    fun stopAll() {
        started.forEach { it.pause().stop().destroy() }
        stub.stop()
    }
}
