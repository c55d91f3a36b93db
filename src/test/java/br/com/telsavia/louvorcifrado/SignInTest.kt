package br.com.telsavia.louvorcifrado

import LouvorStub
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {
    @Test
    fun signInThroughTheBrowserLoadsANewEmptyRepertoire() {
        val app = launch()
        compose.await { compose.has(copy.continueWithGoogle) }
        compose.onNodeWithText(copy.continueWithGoogle).performClick()
        browserSignIn(app)
        compose.await { compose.has(copy.openRepertoire) }
        assertTrue(stub.repertoire(LouvorStub.DEFAULT_ACCOUNT)!!.startsWith("{\"revision\":1,"))
        assertEquals(LouvorStub.DEFAULT_ACCOUNT, app.viewModel.state.value.user?.email)
    }

    @Test
    fun callbackWithoutCodeShowsLoginFailed() {
        launch().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("br.com.telsavia.louvorcifrado://auth")))
        compose.await { compose.has("Não foi possível concluir o login.") }
    }

    @Test
    fun deniedAccountShowsAccessDenied() {
        val app = launch()
        compose.onNodeWithText(copy.continueWithGoogle).performClick()
        browserSignIn(app, LouvorStub.DENIED_ACCOUNT)
        compose.await { compose.has(copy.accessDenied) }
        assertTrue(compose.has(copy.continueWithGoogle))
    }

    @Test
    fun stoppedServerShowsSignInUnavailableAndTryAgain() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("native_auth", Context.MODE_PRIVATE)
            .edit().putString("access_token", "kept-token").commit()
        stub.stop()
        launch()
        compose.await { compose.has(copy.authUnavailable) }
        compose.onNodeWithText(copy.tryAgain).performClick()
        compose.await { compose.has(copy.authUnavailable) }
        assertEquals(1, compose.screenTexts().count { it == copy.tryAgain })
    }
}
