/*
 * Downloads an update APK into the app cache, checks it against the installed app, and opens the
 * system installer for it. downloadAndInstall is the entry point. On API 26 and later, without the
 * install permission, it opens the settings screen and sets waitingForPermission. resumeIfPending,
 * called on resume, then either reports PERMISSION_REQUIRED or starts the download. busy allows
 * one flow at a time and is cleared right before each onFinished call. The download runs on a
 * background thread, and its result callbacks are posted to the UI thread.
 */
package br.com.telsavia.louvorcifrado

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object NativeApkUpdater {
    /**
     * Set by the compareAndSet at entry and kept through the permission detour and the download.
     */
    private val busy = AtomicBoolean(false)
    // Set while the user is in the system settings granting the install permission.
    private val waitingForPermission = AtomicBoolean(false)

    fun downloadAndInstall(activity: Activity, onFinished: (NativeUpdateFailure?) -> Unit) {
        // A call made while a flow is running returns without ever calling onFinished.
        if (!busy.compareAndSet(false, true)) return
        // This returns without downloading, and the download starts later from resumeIfPending.
        if (needsInstallPermission(activity)) {
            waitingForPermission.set(true)
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
                activity.startActivity(intent)
            } catch (_: Exception) {
                waitingForPermission.set(false)
                busy.set(false)
                onFinished(NativeUpdateFailure.PERMISSION_REQUIRED)
            }
            return
        }

        startDownload(activity, onFinished)
    }

    fun resumeIfPending(activity: Activity, onFinished: (NativeUpdateFailure?) -> Unit) {
        // The compareAndSet lets only the first resume after the detour act, and any other resume
        // returns immediately.
        if (!waitingForPermission.compareAndSet(true, false)) return
        if (needsInstallPermission(activity)) {
            busy.set(false)
            onFinished(NativeUpdateFailure.PERMISSION_REQUIRED)
        } else {
            startDownload(activity, onFinished)
        }
    }

    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(activity: Activity, apkFile: File): Boolean {
        val pm = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // A file that cannot be parsed as a package fails the check.
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, flags)
        val archiveSigners: Array<Signature>?
        val installedSigners: Array<Signature>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archiveInfo = archive.signingInfo ?: return false
            // For a single signer, the certificate history includes certificates from key
            // rotation. So if the installed signer is A and the history is A then B, the check
            // passes, while an archive signed only by B fails.
            archiveSigners = if (archiveInfo.hasMultipleSigners()) {
                archiveInfo.apkContentsSigners
            } else {
                archiveInfo.signingCertificateHistory
            }
            installedSigners = installed.signingInfo?.apkContentsSigners
        } else {
            archiveSigners = archive.signatures
            installedSigners = installed.signatures
        }
        // An empty set on either side fails here, because containsAll with an empty installed set
        // would otherwise pass.
        if (archiveSigners.isNullOrEmpty() || installedSigners.isNullOrEmpty()) return false
        // Sets are compared, so order and duplicates do not matter.
        return archiveSigners.toSet().containsAll(installedSigners.toSet())
    }

    private fun needsInstallPermission(activity: Activity): Boolean {
        // Before API 26 there is no per-app install permission, so this is always false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
    }

    private fun startDownload(activity: Activity, onFinished: (NativeUpdateFailure?) -> Unit) {
        thread(name = "louvor-apk-update") {
            val directory = File(activity.cacheDir, "updates").apply { mkdirs() }
            // The download is written to a .part file and then renamed, so app.apk never holds a
            // partial download.
            val tempFile = File(directory, "app.apk.part")
            val apkFile = File(directory, "app.apk")
            var connection: HttpURLConnection? = null
            try {
                // The system property points runs and tests at a server on this machine.
                connection = URL(System.getProperty("louvor.update.url") ?: "https://updates.example/app.apk")
                    .openConnection() as HttpURLConnection
                // The read timeout limits each read and not the whole transfer.
                connection.connectTimeout = 8_000
                connection.readTimeout = 20_000
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-store")
                // Any status other than 200 throws and ends as DOWNLOAD_FAILED.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("Servidor respondeu ${connection.responseCode}.")
                }

                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output, 65_536)
                    }
                }
                // The old APK is deleted first, because renameTo can fail when the target exists.
                if (apkFile.exists()) apkFile.delete()
                if (!tempFile.renameTo(apkFile)) {
                    throw IllegalStateException("Falha ao preparar o APK.")
                }
                // The check runs after the rename, and a mismatch deletes the file and is reported
                // as DOWNLOAD_FAILED.
                if (!matchesInstalledApp(activity, apkFile)) {
                    apkFile.delete()
                    throw IllegalStateException("APK com assinatura diferente.")
                }

                // startActivity and the callback both run on the UI thread.
                activity.runOnUiThread {
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        apkFile
                    )
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                    // Success means the installer was launched, not that the install finished.
                    busy.set(false)
                    onFinished(null)
                }
            } catch (_: Exception) {
                // Every exception ends here, including a signature mismatch, so only
                // DOWNLOAD_FAILED is reported.
                tempFile.delete()
                activity.runOnUiThread {
                    busy.set(false)
                    onFinished(NativeUpdateFailure.DOWNLOAD_FAILED)
                }
            } finally {
                // Closes the socket, and with it an unread error stream.
                connection?.disconnect()
            }
        }
    }
}
