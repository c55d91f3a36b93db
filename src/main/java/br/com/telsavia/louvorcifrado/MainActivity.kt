/*
 * Hosts the Compose UI and routes outside events into the view model. A launch or new intent whose
 * data uses the app's custom scheme is passed to the auth callback handler, and the detection
 * broadcast and each resume both call onAppResumed. The update action runs only when the view
 * model's beginUpdateInstall returns true, and it then hands control to NativeApkUpdater with
 * finishUpdateInstall as the callback. onResume also lets the updater continue a flow that was
 * waiting for the install permission. The receiver is registered in onCreate and unregistered in
 * onDestroy, so the two calls stay paired.
 */
package br.com.telsavia.louvorcifrado

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    private val viewModel: LouvorViewModel by viewModels()

    // Refreshes the view model whenever a detection broadcast arrives.
    private val detectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.onAppResumed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        CifraClubAutoImportStore.clearLegacyStorage(this)

        // A not-exported receiver gets only broadcasts from inside this app.
        ContextCompat.registerReceiver(
            this,
            detectionReceiver,
            IntentFilter(DETECTION_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // This handles the launch intent, so a callback that starts the activity from scratch is
        // processed and not only those delivered through onNewIntent.
        handleIntent(intent)

        setContent {
            LouvorNativeApp(
                viewModel = viewModel,
                onLogin = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.prepareLoginUrl())))
                },
                onInstallUpdate = {
                    if (viewModel.beginUpdateInstall()) {
                        NativeApkUpdater.downloadAndInstall(this, viewModel::finishUpdateInstall)
                    }
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // This continues a download that was paused while the user granted the install permission,
        // and it does nothing otherwise.
        NativeApkUpdater.resumeIfPending(this, viewModel::finishUpdateInstall)
        viewModel.onAppResumed()
    }

    override fun onDestroy() {
        unregisterReceiver(detectionReceiver)
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent, null data or any other scheme makes no call.
        if (intent?.data?.scheme == getString(R.string.custom_url_scheme)) {
            viewModel.handleAuthCallback(intent.data)
        }
    }

    companion object {
        const val DETECTION_ACTION = "br.com.telsavia.louvorcifrado.DETECTION_AVAILABLE"
    }
}
