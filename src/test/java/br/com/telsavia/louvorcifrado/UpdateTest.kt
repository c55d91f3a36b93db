package br.com.telsavia.louvorcifrado

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTestBase() {
    private val updateKey = KeyStore.getInstance("PKCS12").apply { load(FileInputStream("stubs/update-signing.p12"), "louvor-update".toCharArray()) }
        .getCertificate("update").encoded

    private fun signedBy(certificate: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

    /**
     * The installed app carries the given certificate, and the package parser, which Robolectric
     * can't run on a signed APK here, reports the downloaded archive as this app signed with the
     * stand-in's update key.
     */
    private fun installedAppSignedWith(certificate: ByteArray, app: MainActivity) {
        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(true)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(certificate)
        packages.setPackageArchiveInfo(
            File(app.cacheDir, "updates/app.apk").absolutePath,
            PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(updateKey) },
        )
    }

    @Test
    fun theInstalledVersionShowsNoNotice() {
        stub.files["/app-version.json"] = """{"versionCode": 467, "versionName": "0.4.2", "notes": []}""".toByteArray()
        signedIn()
        Thread.sleep(500)
        compose.await { true }
        assertFalse(compose.has(copy.installUpdate))
    }

    @Test
    fun installWithoutPermissionAsksForItThenExplains() {
        val app = signedIn()
        compose.await { compose.has("${copy.updateAvailable}: 0.4.3") && compose.has("• Busca de hinos mais rápida.") }
        compose.onNodeWithText(copy.installUpdate).performClick()
        val settings = shadowOf(app.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:br.com.telsavia.louvorcifrado", settings.dataString)
        app.pause().resume()
        compose.await { compose.has(copy.updatePermissionRequired) && compose.has(copy.installUpdate) }
    }

    @Test
    fun aMatchingSignerGetsTheDownloadedApkOpenedInTheInstaller() {
        val app = signedIn()
        installedAppSignedWith(updateKey, app.get())
        compose.await { compose.has(copy.installUpdate) }
        compose.onNodeWithText(copy.installUpdate).performClick()
        var installer: Intent? = null
        compose.await { shadowOf(app.get()).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("content://br.com.telsavia.louvorcifrado.fileprovider/updates/app.apk", installer!!.dataString)
        assertArrayEquals(stub.files["/app.apk"], File(app.get().cacheDir, "updates/app.apk").readBytes())
    }

    @Test
    fun anotherSignerOrAStoppedServerFailsTheDownload() {
        val app = signedIn()
        installedAppSignedWith(byteArrayOf(1, 2, 3), app.get())
        compose.await { compose.has(copy.installUpdate) }
        compose.onNodeWithText(copy.installUpdate).performClick()
        compose.await { compose.has(copy.updateDownloadFailed) && compose.has(copy.installUpdate) }
        assertFalse(File(app.get().cacheDir, "updates/app.apk").exists())
        installedAppSignedWith(updateKey, app.get())
        stub.stop()
        compose.onNodeWithText(copy.close).performClick()
        compose.onNodeWithText(copy.installUpdate).performClick()
        compose.await { compose.has(copy.updateDownloadFailed) }
        assertEquals(null, shadowOf(app.get()).nextStartedActivity)
    }
}
