/*
 * Downloads an APK named by the worker's input data into the app cache, checks it against the
 * requested package name, the optional expected version code and the installed app's signers, then
 * hands it to RDM through a FileProvider URI and polls the package manager until the new version
 * appears. doWork runs these steps in order and stops at the first rejection through fail, which
 * deletes the file and returns failure; any thrown exception ends the same way. A confirmed
 * install is then added to the stored OEM package list.
 */
package net.pelrevex.display4.services.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.device.DeviceConfig
import timber.log.Timber
import app.network.DeviceUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.pelrevex.display4.services.StateMachineService

class InstallAppWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    private val logTag = "APP-Install"
    override fun doWork(): Result {
        val context = applicationContext
        val url = inputData.getString("url") ?: ""
        val pkg = inputData.getString("package") ?: ""
        // A missing versionCode gives -1, and any value of zero or less turns off the
        // exact-version check below.
        val versionCode = inputData.getLong("versionCode", -1)

        val directory = File(context.cacheDir, "apks")
        directory.mkdirs()
        // The file name depends only on the package, so a later run for the same package reuses
        // and overwrites the same path.
        val apk = File(directory, "install_$pkg.apk")

        return try {
            // Removes any file left by an earlier run so the download starts from an empty file.
            apk.delete()
            Timber.tag(logTag).i("Downloading %s for %s", url, pkg)
            downloadFile(url, apk)

            // getPackageArchiveInfo gives null when the file cannot be parsed as a package, which
            // ends the work here.
            val fileInfo = getArchiveInfo(context, apk)
                ?: return fail("not a valid APK", apk)

            if (fileInfo.packageName != pkg) {
                return fail("the file is ${fileInfo.packageName}, the command asked for $pkg", apk)
            }
            val fileVersion = getVersionCode(fileInfo)
            if (versionCode > 0 && fileVersion != versionCode) {
                return fail("the file has versionCode=$fileVersion, the command expects $versionCode", apk)
            }

            val installed = getInstalledPackageInfo(context, pkg)
            // When the package is not installed, decide receives null as the installed version.
            when (InstallAppPolicy.decide(fileVersion, installed?.let { getVersionCode(it) })) {
                InstallAppPolicy.Decision.ALREADY_INSTALLED -> {
                    Timber.tag(logTag)
                        .i("%s versionCode=%d is already installed: nothing to do", pkg, fileVersion)
                    apk.delete()
                    return Result.success()
                }
                InstallAppPolicy.Decision.DOWNGRADE_BLOCKED -> return fail(
                    "installed versionCode is higher than the file's ($fileVersion): Android does not allow downgrades",
                    apk
                )
                InstallAppPolicy.Decision.INSTALL -> Unit
            }

            // Stays null when nothing is installed, and that null is what sameSigners receives.
            val installedHashes = installed?.let { getSignatureHashes(it) }
            val fileHashes = getSignatureHashes(fileInfo)
            if (!InstallAppPolicy.sameSigners(installedHashes, fileHashes)) {
                return fail("the file is signed with a different certificate than the installed $pkg", apk)
            }

            if (!InstallAppManager.INSTANCE.isRdmAvailable()) {
                return fail("RDM is not bound as Device Owner any more", apk)
            }

            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apk
            )
            // RDM needs read access to open the content URI; the finally block revokes it whether
            // the request succeeds, is refused or throws.
            context.grantUriPermission("com.rtfglobal.pelrevex.rdm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                Timber.tag(logTag).i("Asking RDM to install %s (versionCode=%d)", pkg, fileVersion)
                if (!StateMachineService.requestInstall(uri.toString(), pkg)) {
                    return fail("RDM did not accept the install request", apk)
                }
                // Because waitForVersion accepts any version at or above fileVersion, a newer
                // install also counts as confirmed.
                if (!waitForVersion(context, pkg, fileVersion)) {
                    return fail("install not confirmed by the system (RDM status=${StateMachineService.rdmValue()})", apk)
                }
            } finally {
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            Timber.tag(logTag).i("Installed %s versionCode=%d", pkg, fileVersion)
            recordInstalledPackage(pkg)
            apk.delete()
            Result.success()
        } catch (ex: Exception) {
            Timber.tag(logTag).e(ex, "install_app failed for %s", pkg)
            apk.delete()
            Result.failure()
        }
    }

    private fun downloadFile(url: String, file: File) {
        val conn = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        try {
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.useCaches = false
            conn.connect()
            // Any non-2xx status throws, and doWork turns that exception into a failure after
            // deleting the partial file.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            val size = conn.contentLengthLong
            // Requires twice the advertised size in free space: a 50 MB download needs 100 MB
            // usable. An unknown length (-1) skips this check.
            if (size > 0 && file.parentFile!!.usableSpace < size * 2) throw IOException("Not enough free space")
            BufferedInputStream(conn.inputStream, 10240).use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * From Android P the newer signing-certificate flag is used, and getSignatureHashes reads the
     * matching field for each API level.
     */
    @Suppress("DEPRECATION")
    private fun getPackageInfoFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    private fun getInstalledPackageInfo(context: Context, packageName: String): PackageInfo? = try {
        context.packageManager.getPackageInfo(packageName, getPackageInfoFlags())
    } catch (ex: PackageManager.NameNotFoundException) {
        null
    }

    private fun getArchiveInfo(context: Context, file: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(file.absolutePath, getPackageInfoFlags())

    @Suppress("DEPRECATION")
    private fun getSignatureHashes(info: PackageInfo): Set<String> = try {
        // With several signers all current signers are taken; with one signer the certificate
        // history is taken, so earlier rotated certificates are included too.
        val signatures: Array<Signature> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo
            when {
                signingInfo == null -> emptyArray<Signature>()
                // Multiple signers (several signers): we take all of them
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            info.signatures
        }) ?: emptyArray()
        // Each entry is the hex form of the whole certificate bytes, not a digest: bytes 0x0a,
        // 0xff become "0aff". Any exception yields an empty set.
        signatures.map { sig ->
            sig.toByteArray().joinToString("") { "%02x".format(it) }
        }.toSet()
    } catch (ex: Exception) {
        emptySet()
    }

    /** Waits until the installed version of the package reaches the expected one. */
    private fun waitForVersion(context: Context, packageName: String, minVersion: Long): Boolean {
        // Checks first and sleeps only after a miss, so a version that is already present returns
        // true at once; otherwise it gives up after 60 checks, roughly a minute.
        var tries = 60 // about one minute, one second per try
        while (tries-- > 0) {
            val current = getInstalledPackageInfo(context, packageName)
            if (current != null && getVersionCode(current) >= minVersion) return true
            DeviceUtils.ProvisionHelper.sleepQuietly(1000)
        }
        return false
    }

    /**
     * On P and later longVersionCode is used, which also carries the major version bits that the
     * deprecated int field lacks.
     */
    private fun getVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    /** Adds the package to the stored ':'-separated package list if it is not there yet. */
    private fun recordInstalledPackage(packageName: String) {
        try {
            // A null stored value throws here, and the catch below logs it, so recording never
            // fails the install.
            val old = DeviceConfig.getOemPackages()!!
            // When the stored list is empty, the new package is not recorded at all.
            if (old.isEmpty()) return
            val packages = ArrayList<String>()
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(old)
            for (p in splitter) packages.add(p)
            // The stored value is written back only when the package is new, so repeated installs
            // never duplicate an entry.
            if (!packages.contains(packageName)) {
                packages.add(packageName)
                DeviceConfig.setOemPackages(packages.joinToString(":"))
            }
        } catch (ex: Exception) {
            Timber.tag(logTag).e(ex)
        }
    }

    /**
     * Every early rejection in doWork goes through here, so the downloaded file never outlives a
     * failed attempt.
     */
    private fun fail(reason: String, apk: File): Result {
        apk.delete()
        Timber.tag(logTag).w("install_app stopped: %s", reason)
        return Result.failure()
    }
}
