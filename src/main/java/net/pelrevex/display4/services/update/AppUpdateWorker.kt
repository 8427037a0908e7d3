package net.pelrevex.display4.services.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.FileProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import config.UpdateDefaults
import net.pelrevex.display4.R
import net.pelrevex.display4.receivers.AppUpdateInstallReceiver
import net.pelrevex.display4.services.StateMachineService
import timber.log.Timber
import app.network.DeviceUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Self-update worker.
 *
 * Downloads an APK over HTTPS, checks its SHA-256 digest when one is given, verifies that
 * the package and the signing certificates match the app running on the device, and
 * installs the file with the system installer.
 *
 * The signing certificates are checked by the worker itself before handing the file
 * to `PackageInstaller`.
 *
 * If the update was requested via RDM (`viaRdm`), RDM is asked (via StateMachineService)
 * to install the downloaded file. If RDM is not available, it falls back to the system
 * installer via a session.
 */
class AppUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val viaRdm = inputData.getBoolean("viaRdm", false)
        val targetFile = File(
            File(context.cacheDir, if (viaRdm) "apks" else "app_update"),
            "update.apk"
        )
        try {
            // Start from a clean file: a leftover from an earlier attempt is discarded.
            targetFile.parentFile?.mkdirs()
            // Any leftover from an earlier attempt is removed before downloading.
            targetFile.delete()

            val sourceUrl = inputData.getString("url")
                // Fall back to the default update URL when none was given.
                ?.takeIf { it.isNotBlank() }
                ?: UpdateDefaults.defaultUrl()
            val url = sourceUrl.trim()
            // The URL can still be empty here when the default is blank.
            if (url.isEmpty()) return failureResult(context.getString(R.string.update_url_not_configured))
            if (!AppUpdatePolicy.isHttpsUrl(url)) return failureResult(context.getString(R.string.update_url_not_https))

            val expectedSha256 = inputData.getString("sha256")
            val expectedVersionCode = inputData.getLong("expectedVersionCode", -1L)
            // Without expectedVersionCode the default is -1, so zero or a negative value means an
            // untargeted check.
            val hasTarget = expectedVersionCode > 0L

            // Targeted update already satisfied: skip the download entirely.
            // Only for updates aimed at a specific version: an untargeted check
            // has to download the file to learn its version.
            if (hasTarget) {
                // Flags 0 are enough here because only the version code is read.
                val installed = getVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)
                )
                if (installed >= expectedVersionCode) {
                    Timber.tag("APP-Update").i(
                        "Targeted update to versionCode=%d: already at versionCode=%d, nothing to download",
                        expectedVersionCode, installed
                    )
                    AppUpdateManager.showStatusNotification(
                        context,
                        context.getString(R.string.update_no_updates_message),
                        progressPercent = null,
                        timeoutMs = 120_000L
                    )
                    // updateAvailable=false tells the caller that no newer version was found,
                    // which is not a failure.
                    return Result.success(
                        Data.Builder().putBoolean("updateAvailable", false).build()
                    )
                }
            }

            Timber.tag("APP-Update").i(
                "Downloading update from %s (targeted=%b, viaRdm=%b)",
                url, hasTarget, viaRdm
            )
            val statusText = context.getString(
                if (hasTarget) R.string.update_downloading_progress_text
                else R.string.update_checking_progress_text
            )
            // The progress bar starts at 0 before the connection is opened.
            AppUpdateManager.showStatusNotification(context, statusText, 0)

            val digest = downloadUpdate(url, targetFile, statusText)

            // When no sha256 was given, no checksum is checked.
            if (expectedSha256 != null
                && !AppUpdatePolicy.digestMatches(expectedSha256, digest)
            ) {
                Timber.tag("APP-Update").w("SHA-256 of the downloaded file does not match the one in the command")
                return failureResult(context.getString(R.string.update_checksum_mismatch), targetFile)
            }

            // The file could not be read as an APK.
            val archiveInfo = readArchiveInfo(context, targetFile)
                ?: return failureResult(context.getString(R.string.update_invalid_apk), targetFile)

            if (!AppUpdatePolicy.isOwnPackage(archiveInfo.packageName, context.packageName)) {
                Timber.tag("APP-Update").w(
                    "Downloaded APK is for %s, not %s",
                    archiveInfo.packageName, context.packageName
                )
                return failureResult(context.getString(R.string.update_wrong_package), targetFile)
            }

            // These flags are needed so that getSignatureHashes has certificates to compare
            // against the archive's.
            val installedInfo = context.packageManager.getPackageInfo(
                context.packageName, getInstallFlags()
            )
            val candidate = getVersionCode(archiveInfo)
            val current = getVersionCode(installedInfo)

            // A targeted update needs an exact match, so a file newer than the requested version
            // is rejected as well.
            if (hasTarget && candidate != expectedVersionCode) {
                Timber.tag("APP-Update").w(
                    "The file has versionCode=%d but the command expects %d", candidate, expectedVersionCode
                )
                return failureResult(
                    context.getString(R.string.update_version_mismatch, expectedVersionCode, candidate),
                    targetFile
                )
            }

            return when (AppUpdatePolicy.decide(candidate, current, hasTarget)) {

                AppUpdatePolicy.Decision.DOWNGRADE_BLOCKED -> {
                    // Android does not allow installing a lower versionCode over the installed app.
                    Timber.tag("APP-Update").w(
                        "Downgrade requested (installed=%d, file=%d): Android does not allow it",
                        current, candidate
                    )
                    failureResult(
                        context.getString(R.string.update_downgrade_not_possible, candidate, current),
                        targetFile
                    )
                }

                AppUpdatePolicy.Decision.NOT_NEWER,
                AppUpdatePolicy.Decision.ALREADY_CURRENT -> {
                    Timber.tag("APP-Update").i(
                        "Nothing to install: downloaded versionCode=%d, installed versionCode=%d",
                        candidate, current
                    )
                    // Nothing will be installed, so the downloaded file is removed.
                    targetFile.delete()
                    AppUpdateManager.showStatusNotification(
                        context,
                        context.getString(R.string.update_no_updates_message),
                        progressPercent = null,
                        timeoutMs = 120_000L
                    )
                    Result.success(
                        Data.Builder().putBoolean("updateAvailable", false).build()
                    )
                }

                AppUpdatePolicy.Decision.INSTALL -> {
                    Timber.tag("APP-Update").i(
                        "Installing: downloaded versionCode=%d (%s) > installed versionCode=%d (%s)",
                        candidate, archiveInfo.versionName,
                        current, installedInfo.versionName
                    )

                    // The downloaded APK must share a signing certificate with the running app.
                    val installedHashes = getSignatureHashes(installedInfo)
                    val archiveHashes = getSignatureHashes(archiveInfo)
                    if (!AppUpdatePolicy.containsAny(installedHashes, archiveHashes)) {
                        Timber.tag("APP-Update").w(
                            "Signing certificates differ (e.g. installed from Google Play): the system would refuse this update"
                        )
                        return failureResult(
                            context.getString(R.string.update_signature_mismatch_message),
                            targetFile
                        )
                    }

                    AppUpdateManager.showStatusNotification(
                        context,
                        context.getString(R.string.update_installing_text),
                        progressPercent = null,
                        timeoutMs = 180_000L
                    )

                    // Two ways to install:
                    //   via RDM → hand the file to RDM, or fall back to the system installer when RDM is not available.
                    //   otherwise → the running app installs it with the system installer.
                    if (viaRdm) {
                        if (InstallAppManager.INSTANCE.isRdmAvailable()) {
                            val ok = installViaRdm(targetFile, candidate)
                            if (!ok) {
                                return failureResult(
                                    context.getString(
                                        R.string.update_rdm_install_failed,
                                        StateMachineService.getRdmValue()
                                    ),
                                    targetFile
                                )
                            }
                            // The installed version has already reached the candidate, so the
                            // downloaded file is no longer needed.
                            targetFile.delete()
                            Result.success(
                                Data.Builder().putBoolean("updateAvailable", true).build()
                            )
                        } else {
                            // RDM is not available: fall back to the system installer.
                            // Requires the unknown sources permission; if it was not granted,
                            // notify the user instead of failing silently.
                            if (!AppUpdateManager.canInstallUnknownApps(context)) {
                                AppUpdateManager.showInstallPermissionNotification(context)
                                return failureResult(
                                    context.getString(R.string.update_permission_required_message),
                                    targetFile
                                )
                            }
                            Timber.tag("APP-Update").w(
                                "RDM is not available any more: installing with the system installer"
                            )
                            installViaSession(targetFile)
                            // Success here means only that the session was committed. The install
                            // outcome arrives later at AppUpdateInstallReceiver.
                            Result.success(
                                Data.Builder().putBoolean("updateAvailable", true).build()
                            )
                        }
                    } else {
                        installViaSession(targetFile)
                        Result.success(
                            Data.Builder()
                                .putBoolean("updateAvailable", true)
                                .build()
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // This catches network and I/O errors, a missing package from getPackageInfo and
            // session errors alike. The partial file and the status notification are cleared
            // before reporting.
            Timber.tag("APP-Update").e(e, "Update failed")
            targetFile.delete()
            AppUpdateManager.cancelStatusNotification(context)
            // An exception without a message falls back to the generic text.
            val reason = e.message ?: context.getString(R.string.update_failed_generic)
            return Result.failure(
                Data.Builder().putString("error", reason).build()
            )
        }
    }

    /**
     * Pass a `content://` URI (via the app's FileProvider) to RDM through
     * StateMachineService and wait for the installed versionCode to reach the candidate.
     * Returns false if the request could not be made or the update was not applied in time.
     */
    private fun installViaRdm(file: File, candidateVersionCode: Long): Boolean {
        val context = applicationContext
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths. The exception reaches the catch in doWork.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        // Let the RDM app read the content:// URI.
        context.grantUriPermission(
            "com.rtfglobal.pelrevex.rdm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        try {
            Timber.tag("APP-Update").i(
                "Asking RDM to install versionCode=%d", candidateVersionCode
            )
            if (!StateMachineService.requestRdmInstall(
                    uri.toString(), context.packageName
                )
            ) {
                // The request was refused, so no install was started and there is nothing to wait
                // for.
                return false
            }
            // Poll once a second until the installed versionCode reaches the candidate.
            repeat(RDM_INSTALL_WAIT_SECONDS) {
                val installed = getVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)
                )
                // This returns as soon as the new version shows up. Otherwise it gives up after
                // about RDM_INSTALL_WAIT_SECONDS polls one second apart.
                if (installed >= candidateVersionCode) return true
                DeviceUtils.ProvisionHelper.sleepQuietly(1_000)
            }
            return false
        } finally {
            // This runs in finally, so the read grant is withdrawn after success, timeout or an
            // exception alike.
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    companion object {
        /** Seconds to wait for RDM to apply the update. */
        private const val RDM_INSTALL_WAIT_SECONDS = 90
    }

    /**
     * Stream the APK to disk computing its digest in the same pass.
     */
    private fun downloadUpdate(
        url: String,
        target: File,
        statusText: String
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Both limits are 30 seconds. The read timeout applies to each stalled read, not to
            // the whole download.
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            // HttpURLConnection does not follow a redirect that switches protocol, so a redirect
            // from https to http ends as a 3xx response and fails the status check below.
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.connect()

            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} downloading update")
            }

            val contentLength = connection.contentLengthLong
            if (contentLength > 0) {
                // parentFile is never null because the target is always built inside a parent
                // directory. This check is skipped when the server sends no length, because
                // contentLengthLong is then -1.
                val freeSpace = target.parentFile!!.usableSpace
                // Require room for twice the download size.
                if (freeSpace < 2 * contentLength) {
                    throw IOException("Not enough free space for the update")
                }
            }

            val buffer = ByteArray(10240)
            var downloaded = 0L
            var lastPercent = -1
            val context = applicationContext

            connection.inputStream.buffered(10240).use { input ->
                target.outputStream().use { output ->
                    var read = input.read(buffer)
                    // read returns -1 at the end of the stream, which ends the loop.
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read

                        if (contentLength > 0) {
                            // The value is capped at 99 so that 100 is reported only once the
                            // stream is fully written. For example, 5_000_000 of 10_000_000 bytes
                            // gives 50. The notification changes only at 0, 10, … 90, while every
                            // change of one percent is reported.
                            val percent = ((downloaded * 100) / contentLength).toInt()
                                .coerceAtMost(99)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                AppUpdateManager.reportProgress(context, percent)
                                if (percent % 10 == 0) {
                                    AppUpdateManager.showStatusNotification(
                                        context,
                                        statusText,
                                        percent
                                    )
                                }
                            }
                        }
                        read = input.read(buffer)
                    }
                }
            }
            AppUpdateManager.reportProgress(context, 100)
        } finally {
            connection.disconnect()
        }
        // The digest covers exactly the bytes written to the file.
        return digest.digest()
    }

    @Suppress("DEPRECATION")
    private fun readArchiveInfo(context: Context, file: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(file.absolutePath, getInstallFlags())

    /**
     * Hand the file to `PackageInstaller`. The commit status is delivered to
     * [net.pelrevex.display4.receivers.AppUpdateInstallReceiver].
     */
    private fun installViaSession(file: File) {
        val context = applicationContext
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setAppPackageName(context.packageName)
        }
        // Ask the system not to require user confirmation where it allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This is only a request; the system may still ask the user to confirm.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }

        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        session.use {
            // The session gets its own copy of the file, written from offset 0 with the full file
            // length.
            it.openWrite("update", 0, file.length()).use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
                // fsync persists the written data before the stream closes and the session is
                // committed.
                it.fsync(out)
            }

            // Explicit intent: the status only reaches our own receiver.
            val statusIntent = Intent(
                context, AppUpdateInstallReceiver::class.java
            ).setAction("net.pelrevex.display4.APP_UPDATE_INSTALL_STATUS")
            val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later a PendingIntent must state its mutability, and it has to
                // be mutable here because PackageInstaller adds the status extras to this intent
                // when it reports the result.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The session id is the request code, so each session gets its own PendingIntent and
            // FLAG_UPDATE_CURRENT cannot overwrite one still waiting for another session.
            val statusPendingIntent = PendingIntent.getBroadcast(
                context, sessionId, statusIntent, pendingFlags
            )

            Timber.tag("APP-Update").i("Committing install session %d", sessionId)
            it.commit(statusPendingIntent.intentSender)
        }
    }

    /** Flags that make the package info carry the signing certificates. */
    private fun getInstallFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This flag fills signingInfo, while GET_SIGNATURES fills signatures, matching the
            // branches in getSignatureHashes.
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    @Suppress("DEPRECATION")
    private fun getVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode includes the major version bits that versionCode leaves out.
            info.longVersionCode
        } else {
            info.versionCode.toLong()
        }

    /**
     * Hex-encoded signing certificates of a package: on Android 9+ the APK contents
     * signers when there are several, otherwise the signing certificate history.
     *
     * A null `signingInfo` or any error yields an empty set (nothing in common,
     * so the update is rejected).
     */
    @Suppress("DEPRECATION")
    private fun getSignatureHashes(info: PackageInfo): Set<String> =
        try {
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = info.signingInfo
                when {
                    signingInfo == null -> emptyArray()
                    // With a single signer the whole rotation history is used, so an APK signed
                    // with any certificate in that lineage counts as a match in containsAny.
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
            } else {
                info.signatures
            }
            // Each entry is the whole encoded certificate in lowercase hex, not a digest of it. A
            // byte of 10 gives "0a" and a byte of -1 gives "ff", so equal certificates always
            // produce equal strings.
            signatures.orEmpty().map { signature ->
                signature.toByteArray().joinToString("") { formatHexByte(it) }
            }.toSet()
        } catch (e: Exception) {
            // Any error yields an empty set, which never shares a certificate with anything.
            emptySet()
        }

    private fun formatHexByte(byte: Byte): String =
        String.format("%02x", byte)

    /**
     * The file is deleted only when one is passed; the URL checks fail before any download and
     * pass none.
     */
    private fun failureResult(reason: String, file: File? = null): Result {
        file?.delete()
        val context = applicationContext
        AppUpdateManager.cancelStatusNotification(context)
        Timber.tag("APP-Update").w("Update stopped: %s", reason)
        return Result.failure(
            Data.Builder().putString("error", reason).build()
        )
    }
}
