/*
 * Offers a newer build from an update feed entry, downloads its APK and hands it to the system
 * package installer, all from calls made on the main thread. The shared state is three fields: a
 * busy flag that allows only one prompt or download at a time, a skip key for the session, and a
 * downloaded file held until install permission is granted. The data path is offer(), then
 * download() on a worker thread (open(), then the zip-header and signer checks), then install()
 * and openInstaller() back on the UI thread. Every outcome clears busy, so the next offer() can
 * prompt again.
 */
package com.galrilin.wuffyplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Download-and-install self-updater.
 *
 * Flow:
 *  1. An [AppUpdate] arrives → offer(): ask yes/no.
 *  2. "yes" → stream-download the APK into the app cache with a progress dialog → launch the
 *     system installer.
 *  3. "no" → remembered per update for this session.
 *  4. If installing from this app is not allowed yet, the APK is kept as waiting and the
 *     settings screen is opened; the next offer() installs it once the permission is granted.
 */
object Updater {

    // In-session "skip" memory — not persisted.
    private var skipped: String? = null

    // A downloaded APK waiting for the "allow install" toggle round-trip.
    private var waiting: File? = null
    /**
     * True from the moment a prompt is shown until it is dismissed without downloading, the
     * download is cancelled, or the download finishes. Any offer() in that time is ignored.
     */
    private var busy = false

    /**
     * Joins build code, name and URL, so a change to any of them counts as a different update and
     * is prompted for even after a skip.
     */
    private fun key(u: AppUpdate) = "${u.code}|${u.name}|${u.url}"

    /** Drop the per-session memories. */
    fun reset(a: Activity) {
        // Clearing busy here lets a fresh offer() prompt again even if a dialog from before was
        // lost without its listeners running.
        skipped = null
        busy = false
        // A waiting APK is kept across reset; otherwise a stale download is removed.
        if (waiting == null) {
            runCatching { File(a.externalCacheDir ?: a.cacheDir, "update.apk").delete() }
        }
    }

    /** A feed entry is usable only if it targets THIS package and is really newer. */
    fun isNewer(a: Activity, u: AppUpdate): Boolean {
        // A blank target package is accepted, so feeds that leave it out still apply.
        if (u.pkg.isNotBlank() && u.pkg != a.packageName) return false
        // If the installed version cannot be read, nothing counts as newer.
        val code = installedCode(a) ?: return false
        // A positive build code is compared numerically and the name is ignored. With no code, the
        // dotted names decide, so "1.10" beats "1.9".
        return if (u.code > 0) u.code > code else compare(u.name, installedName(a)) > 0
    }

    private fun installedCode(a: Activity): Long? {
        val pi = runCatching { a.packageManager.getPackageInfo(a.packageName, 0) }.getOrNull()
            ?: return null
        // longVersionCode only exists from API 28; older releases give the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    private fun installedName(a: Activity): String = runCatching {
        a.packageManager.getPackageInfo(a.packageName, 0).versionName
    }.getOrNull().orEmpty()

    private fun label(a: Activity, u: AppUpdate): String {
        // The build number is shown only when the name alone would not tell the versions apart. A
        // blank name with code 42 trims to "(build 42)", and a blank name with no code shows "?".
        return if (u.code > 0 && (u.name.isBlank() || u.name == installedName(a))) {
            "${u.name} (build ${u.code})".trim()
        } else u.name.ifBlank { "?" }
    }

    private fun compare(x: String, y: String): Int {
        // Each dot-separated part keeps only its digits, so "3b2" reads as 32 and a part with no
        // digits reads as 0.
        fun num(s: String) = s.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val a = num(x); val b = num(y)
        for (i in 0 until maxOf(a.size, b.size)) {
            // A missing part counts as 0, so "1.2" equals "1.2.0" and is older than "1.2.1"
            // (difference -1 at the third part). Only the sign of the result is used.
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    /** Continues a waiting install, or prompts about a new update. */
    fun offer(a: Activity, u: AppUpdate?) {
        val w = waiting
        // A waiting APK is installed before any feed check, so this branch runs even when u is
        // null or not newer.
        if (w != null && canInstall(a)) {
            waiting = null
            install(a, w, null)
            return
        }
        if (u == null || busy || a.isFinishing || !isNewer(a, u)) return
        // A forced update ignores the skip memory and is prompted for every time.
        if (!u.force && skipped == key(u)) return
        busy = true
        val msg = buildString {
            append(a.getString(R.string.update_ready, label(a, u)))
            if (u.force) append("\n").append(a.getString(R.string.update_must))
            if (u.notes.isNotBlank()) append("\n\n").append(u.notes)
        }
        // Set before download() starts, so the dismiss listener that fires when the positive
        // button closes the prompt leaves busy true for the download phase.
        var downloading = false
        val builder = AlertDialog.Builder(a)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setCancelable(!u.force)
            .setPositiveButton(R.string.update_now) { _, _ ->
                downloading = true
                download(a, u)
            }
        if (!u.force) {
            // Forced updates get no skip button and cannot be cancelled, so the only way out of
            // the dialog is to download.
            builder.setNegativeButton(R.string.update_skip) { _, _ -> skipped = key(u) }
        }
        val dlg = builder
            .setOnCancelListener { skipped = key(u) }
            .setOnDismissListener { if (!downloading) busy = false }
            .show()
        // Focus goes to the positive button so a key or D-pad press lands on it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /** Stream into a cache-dir file with a progress bar; the dialog can only cancel. */
    private fun download(a: Activity, u: AppUpdate) {
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Stays indeterminate until a content length gives a real percentage.
            isIndeterminate = true
        }
        val text = TextView(a).apply { setText(R.string.update_downloading) }
        val pad = (20 * a.resources.displayMetrics.density).toInt()
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
            addView(text)
            addView(bar)
        }
        var cancelled = false
        val dialog = AlertDialog.Builder(a)
            .setTitle(R.string.update_title)
            .setView(box)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ ->
                cancelled = true
                // Clearing busy here matters because the worker's final UI callback returns early
                // once cancelled is set.
                busy = false
            }
            .show()

        Thread {
            val file = File(a.externalCacheDir ?: a.cacheDir, "update.apk")
            val ok = runCatching {
                val http = open(u.url)
                val total = http.contentLengthLong
                http.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        var lastPct = -1
                        // The cancel flag is checked once per 64 KiB chunk, so a cancel stops the
                        // copy after the read in progress returns.
                        while (!cancelled) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // For example, 5 MiB done out of 20 MiB gives 25. With an unknown
                            // length pct stays -1, equal to the starting lastPct, so no UI update
                            // is posted.
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            // The UI is only updated when the percentage changes, so at most about
                            // 101 posts are made however many chunks arrive.
                            if (pct != lastPct) {
                                lastPct = pct
                                a.runOnUiThread {
                                    bar.isIndeterminate = pct < 0
                                    if (pct >= 0) bar.progress = pct
                                    // Integer division by 1048576 shows whole mebibytes, rounded
                                    // down.
                                    text.text = a.getString(R.string.update_downloading) +
                                        "  ${done / 1048576} MB" +
                                        if (pct >= 0) "  ($pct%)" else ""
                                }
                            }
                        }
                    }
                }
                http.disconnect()
                // An APK is a zip: only a file starting with "PK" that is this package,
                // signed by the same key as the installed app, goes to the installer.
                !cancelled && file.length() > 1024 && file.inputStream().use { s ->
                    s.read() == 'P'.code && s.read() == 'K'.code
                } && sameSigner(a, file)
            }.getOrDefault(false)

            // Any exception in the transfer or the checks has already become ok = false and ends
            // as the failure toast.
            a.runOnUiThread {
                busy = false
                // Nothing is shown once the user cancelled or the activity is closing.
                if (cancelled || a.isFinishing) return@runOnUiThread
                runCatching { dialog.dismiss() }
                if (ok) install(a, file, u)
                else Toast.makeText(a, R.string.update_failed, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Opens the URL, following up to 6 redirects by hand; only a 200 answer is returned. */
    private fun open(url: String): HttpURLConnection {
        // Six connections are tried, so the last 200 accepted is the one reached after the fifth
        // redirect.
        var u = URL(url)
        repeat(6) {
            val c = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                // Redirects are followed here rather than by the connection, so a cross-protocol
                // hop such as HTTP to HTTPS is also followed.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "WuffyPlayer/1.30")
            }
            val code = c.responseCode
            // A 3xx answer without a Location header fails the download.
            if (code in 300..399) {
                val loc = c.getHeaderField("Location") ?: error("redirect")
                // Resolves a relative Location against the current URL.
                u = URL(u, loc)
                c.disconnect()
            } else {
                // Only 200 is accepted, so 206 or 204 fail like 404.
                if (code != 200) {
                    c.disconnect()
                    error("HTTP $code")
                }
                return c
            }
        }
        error("too many redirects")
    }

    private fun sameSigner(a: Activity, file: File): Boolean {
        val pm = a.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A file the package manager cannot parse is rejected.
        val archive = pm.getPackageArchiveInfo(file.path, flags) ?: return false
        if (archive.packageName != a.packageName) return false
        val mine = signers(pm.getPackageInfo(a.packageName, flags))
        val theirs = signers(archive)
        // The installed app's signer set must be non-empty, and every one of its signers must
        // appear in the archive's set.
        return !mine.isNullOrEmpty() && theirs != null && theirs.containsAll(mine)
    }

    private fun signers(p: PackageInfo?): Set<Signature>? {
        if (p == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val s = p.signingInfo ?: return null
            // With a single signer the certificate history is used, so an APK signed with a
            // rotated key whose history includes the installed certificate still matches.
            if (s.hasMultipleSigners()) s.apkContentsSigners?.toSet()
            else s.signingCertificateHistory?.toSet()
        } else @Suppress("DEPRECATION") p.signatures?.toSet()
    }

    /**
     * Below Android O there is no per-app install permission, so this is always true there.
     */
    private fun canInstall(a: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || a.packageManager.canRequestPackageInstalls()

    private fun install(a: Activity, file: File, u: AppUpdate?) {
        if (!canInstall(a)) {
            // Kept before the settings screen opens, so offer() after the user returns can install
            // without downloading again.
            waiting = file
            val dlg = AlertDialog.Builder(a)
                .setTitle(R.string.update_title)
                .setMessage(a.getString(R.string.update_allow, a.applicationInfo.loadLabel(a.packageManager)))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val ok = runCatching {
                        // The package URI opens this app's own "install unknown apps" toggle.
                        a.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${a.packageName}")
                            )
                        )
                    }.isSuccess
                    // No such settings screen: hand the file to the installer directly.
                    if (!ok) { waiting = null; openInstaller(a, file) }
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    waiting = null
                    // A cancelled mandatory update is offered again right away.
                    if (u != null && u.force) offer(a, u) else if (u != null) skipped = key(u)
                }
                .show()
            // Returning here leaves the install to a later offer() call once canInstall() is true.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            return
        }
        openInstaller(a, file)
    }

    private fun openInstaller(a: Activity, file: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(a, "${a.packageName}.update", file)
        else Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A device with no activity for the APK type gets a toast instead of a crash.
        runCatching { a.startActivity(intent) }
            .onFailure {
                Toast.makeText(a, R.string.update_no_installer, Toast.LENGTH_LONG).show()
            }
    }
}
