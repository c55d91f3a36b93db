package br.com.telsavia.louvorcifrado

import LouvorStub
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start: runs MainActivity in Robolectric, its host here, against the stand-in server of
 * stubs/ on this machine, and prints the texts that the screen shows. With -Dstart.signIn=true it
 * also does the browser's part of sign-in and prints the signed-in screen; -Dstart.seed=<file>
 * gives the account that repertoire on the stand-in.
 *
 *     mvn -q test -Dtest=AppStart [-Dstart.signIn=true] [-Dstart.seed=stubs/seed.json]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = LouvorStub(Integer.getInteger("start.port", 0), Paths.get("stubs"))
        System.getProperty("start.seed")?.let { stub.seed(Paths.get(it)) }
        stub.start()
        pointAt(stub)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val signInLabel = labels("pt-BR").continueWithGoogle
        compose.await { compose.has(signInLabel) }
        println("== Stand-in server: ${stub.url()}\n== Screen:\n" + compose.screenTexts().joinToString("\n"))
        if (System.getProperty("start.signIn") == "true") {
            compose.onNodeWithText(signInLabel).performClick()
            browserSignIn(app)
            compose.await { compose.has(labels("pt-BR").openRepertoire) }
            println("== Signed in; the stand-in holds: ${stub.repertoire(LouvorStub.DEFAULT_ACCOUNT)}")
            println("== Screen:\n" + compose.screenTexts().joinToString("\n"))
        }
        stub.stop()
    }
}

/**
 * Points the app's server, sign-in and update URLs at the stand-in.
 */
fun pointAt(stub: LouvorStub) {
    System.setProperty("louvor.site.url", stub.url())
    System.setProperty("louvor.auth.url", stub.url())
    System.setProperty("louvor.update.url", stub.url() + "/app.apk")
}

/**
 * Runs the main looper, where the view model's coroutines resume and its delays fall due, until
 * the condition holds.
 */
fun ComposeTestRule.await(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out; the screen shows:\n" + screenTexts().joinToString("\n") }
        Thread.sleep(20)
    }
}

/**
 * True when a text or content description on screen (dialogs included) equals the given one.
 */
fun ComposeTestRule.has(text: String): Boolean = text in screenTexts()

/**
 * The texts and content descriptions on screen; a closed drawer, out of the window, shows none.
 */
fun ComposeTestRule.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        if (node.boundsInWindow.right <= 0f) emptyList() else listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).filter { it.isNotBlank() } + node.children.flatMap(::collect)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::collect)
}

/**
 * The browser's part of sign-in: opens the authorize URL that the app started, and hands the
 * redirect back to the activity as the system would. The stand-in signs in the given account.
 */
fun browserSignIn(app: ActivityController<MainActivity>, account: String = LouvorStub.DEFAULT_ACCOUNT) {
    val started = shadowOf(app.get()).nextStartedActivity
    val connection = URL("${started.dataString}&account=$account").openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    val callback = connection.getHeaderField("Location")
    connection.disconnect()
    app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
}
