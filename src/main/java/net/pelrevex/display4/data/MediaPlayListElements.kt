/*
 * Keeps a campaign's idle playlist on disk and builds the page that plays it. parsePlaylist turns
 * the playlist JSON into media items. The readiness, counting and collecting functions check those
 * items against the campaign's web/playlist folder. isPlaylistReady downloads a missing file
 * through downloadFileSync, and web packages are unzipped next to their zip.
 * writePlaylistIndexHtml writes web/index.html, either as a fresh slide page or as a patched
 * template. getItemDirectory and getItemZipFile both build on the same playlist folder and item
 * folder name, so a web item's zip and its extracted folder sit side by side. The two downloaders
 * share activeDownloads, and both write through a .tmp file that is then renamed.
 */
package net.pelrevex.display4.data

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.campaign.MediaItem as CampaignMediaItem
import app.campaign.PreferencesManager
import app.network.CampaignReporter
import app.network.DeviceFacade
import androidx.localbroadcastmanager.content.LocalBroadcastManager as LocalBroadcaster
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.services.StateMachineService
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.jsoup.Jsoup
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Holds keys of the form "deviceId/savedName" while a download runs. add returns false when that
 * key is already present, and both downloaders treat that as "skip". The set is backed by
 * ConcurrentHashMap, so the IO coroutine and synchronous callers can add and remove keys at the
 * same time.
 */
val activeDownloads: MutableSet<String> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())

fun writePlaylistIndexHtml(listItems: List<CampaignMediaItem>, deviceId: Int, templateFile:String?): File {
    // Holds template HTML text, not a path. The loop patches it in place: matching src attributes
    // are rewritten and slides of missing files are removed.
    var htmlCampaign = templateFile;
    var htmlToWrite = StringBuilder()

    val ctx = TheApp.instance.applicationContext
    val campaignDir = DeviceFacade.getCampaignDir(ctx, deviceId)
    val webFolder = File(campaignDir, "web")

    // The page shell is only opened when there is no template; the closing tags for the two divs,
    // body and html are added after the loop.
    if( htmlCampaign == null || htmlCampaign.isEmpty() ){
        htmlToWrite.append("<html lang=\"en\">")
        htmlToWrite.append("<head>")
        htmlToWrite.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 maximum-scale=1.0, user-scalable=no\">")
        htmlToWrite.append("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src *; style-src 'self' http://* 'unsafe-inline' ; media-src * ; img-src * 'self' http://* 'unsafe-inline'; script-src 'self' http://* https://* 'unsafe-inline' 'unsafe-eval'\"/>")
        htmlToWrite.append("<meta charset=\"UTF-8\">")
        htmlToWrite.append("<title>Example Signage</title>")
        htmlToWrite.append("<link rel=\"stylesheet\" href=\"css/idle-playlist.css\">")
        htmlToWrite.append("<script src=\"js/sc-playlist.js\"></script>")
        htmlToWrite.append("</head>")
        htmlToWrite.append("<body id=\"playlist\">")
        htmlToWrite.append("<div class=\"swiper-container\">")
        htmlToWrite.append("<div class=\"swiper-wrapper\">")
    }

    // An exception is logged and the loop stops, but the page is still written with whatever was
    // built before the failure.
    try {


        // A non-numeric index throws here. The exception is caught below, so an empty shell, or an
        // unchanged template, is written.
        val sorted = listItems.sortedBy { it.index.toInt() }
        // Gives slide classes slide-1, slide-2 and so on. It is only incremented for items that
        // produce or patch a slide, so missing files leave no gap in the numbering.
        var countSlide = 0;
        for (f in sorted) {
            val type = f.type
            val duration = f.duration

            Timber.tag("pcampaign")
                .d("Finding file -> (" + f.type + ") " + f.filename)
            // Items with an empty type, filename or URL are skipped entirely: no slide is added
            // and nothing is removed from the template.
            if (!f.type.isEmpty() && !f.filename.isEmpty() && !f.fileUrl.isEmpty()) {
                // "web" is matched ignoring case, while "video" and "pic" below are matched
                // exactly. A type such as "Video" therefore gets no slide even if its file exists.
                if (type.equals("web", true)) {
                    val itemDir = getItemDirectory(campaignDir, f)
                    // Gives the absolute path of the first sc-idle-index.html found anywhere under
                    // the item folder, or null when the folder is missing or has no such page.
                    val pathIndex = if (itemDir.isDirectory) {findFileRecursive(itemDir.absolutePath,"sc-idle-index.html")}else null
                    if (pathIndex != null) {
                        Timber.tag("pcampaign").i("We found the folder: " + pathIndex)
                        // Example: pathIndex ".../web/playlist/promo/sc-idle-index.html" gives
                        // tmpPath "promo/sc-idle-index.html" and htmlUrlUnZip "playlist/promo/".
                        // Every folder between "playlist/" and the page is kept.
                        val tmpPath = pathIndex.substringAfter("playlist/");
                        val htmlUrlUnZip = "playlist/" + tmpPath.substringBeforeLast("/") + "/"

                        Timber.tag("pcampaign").i("We found the folder2: " + htmlUrlUnZip)
                        countSlide++;
                        // Matches src with single or double quotes. The filename is escaped so its
                        // dots are literal: for "promo.zip", src='playlist/promo.zip' matches but
                        // src="playlist/promoXzip" does not.
                        val src = Regex("""src=["']playlist/${Regex.escape(f.filename)}["']""")

                        // 3️⃣ Verificamos si ya existe en la plantilla
                        if (!src.containsMatchIn(htmlCampaign ?: "")) {
                            // ❌ NO existe → agregar slide web
                            htmlToWrite.append("<div sc-timeout=")
                            // Here the duration is written without quotes, whereas the video and
                            // picture slides quote it.
                            htmlToWrite.append(duration)
                            htmlToWrite.append(" class=\"swiper-slide slide-")
                            htmlToWrite.append(countSlide);
                            htmlToWrite.append("\">")
                            htmlToWrite.append("<iframe src=\"")
                            htmlToWrite.append(htmlUrlUnZip+"sc-idle-index.html\" frameborder=\"0\"></iframe>")
                            htmlToWrite.append("</div>")
                        } else {
                            // ✅ SÍ existe → reemplazar la URL del src
                            val replacement = """src="${htmlUrlUnZip}sc-idle-index.html""""

                            // replace rewrites every match, so several template slides for one
                            // package all point at the extracted page. For example,
                            // src='playlist/promo.zip' becomes
                            // src="playlist/promo/sc-idle-index.html".
                            htmlCampaign = htmlCampaign?.replace(src, replacement);
                        }
                    }else{
                        // No extracted page was found, so the zip is unpacked if it exists. This
                        // pass still adds no slide for the item; the page only shows it on a later
                        // call, once findFileRecursive can find it.
                        val zipFile = getItemZipFile(campaignDir, f)
                        if( zipFile.exists() ){
                            unzipMediaFile(zipFile, itemDir, f)
                        }

                        // Verificar si está en template
                        if (htmlCampaign != null && !htmlCampaign.isEmpty() ) {
                            Timber.tag("pcampaign").d("We have not the file -> "+f.filename+" remove it from template")
                            htmlCampaign = removeSlidesForFile(htmlCampaign, f.filename)
                        }
                    }
                } else {
                    // The file name found on disk is what the slide uses below, and it may differ
                    // from f.filename, which only drives the template regex.
                    val file = DeviceFacade.findPlaylistFile(campaignDir, f, true)
                    if (file != null && file.exists()) {
                        if (type == "video") {
                            countSlide++;

                            // 2️⃣ Regex para buscar el mismo src (con servidor o playlist local)
                            val src = Regex("""src=["']playlist/${Regex.escape(f.filename)}["']""")

                            // 3️⃣ Verificamos si ya existe en la plantilla
                            if (!src.containsMatchIn(htmlCampaign ?: "")) {
                                // ❌ NO existe → agregar slide de video
                                htmlToWrite.append("<div sc-timeout=\"" + duration + "\" class=\"swiper-slide slide-")
                                htmlToWrite.append(countSlide);
                                htmlToWrite.append("\">")
                                htmlToWrite.append(
                                    "<video class=\"video-item\" poster=\"noposter\" autoplay muted playsinline>"
                                )
                                htmlToWrite.append("<source src=\"playlist/")
                                // Uses the on-disk name, so the template's src is rewritten to
                                // match the real file.
                                htmlToWrite.append(file.name)
                                htmlToWrite.append("\" type=\"video/mp4\">")
                                htmlToWrite.append("</video>")
                                htmlToWrite.append("</div>")
                            } else {
                                // ✅ SÍ existe → reemplazar la URL del src
                                val replacement = """src="playlist/${file.name}""""

                                // Rewrites every template src for this filename, with either quote
                                // style, to a double-quoted src using the on-disk name.
                                htmlCampaign = htmlCampaign?.replace(src, replacement);
                            }
                        } else if (type == "pic") {
                            countSlide++;
                            // 📸 Imagen -> verificar si ya existe en htmlCampaign
                            val regexImg =
                                Regex("""src=["']playlist/${Regex.escape(f.filename)}["']""")

                            if (!regexImg.containsMatchIn(htmlCampaign ?: "")) {
                                // ❌ NO existe → agregar bloque completo
                                htmlToWrite.append("<div sc-timeout=\"" + duration + "\" class=\"swiper-slide slide-")
                                htmlToWrite.append(countSlide);
                                htmlToWrite.append("\">")
                                htmlToWrite.append("<img src=\"playlist/")
                                htmlToWrite.append(file.name)
                                htmlToWrite.append("\">")
                                htmlToWrite.append("</div>")
                            } else {
                                // ✅ SÍ existe → actualizar URL limpia
                                val replacement = "src=\"playlist/${file.name}\""
                                // Same rewrite as for video: all matches now point at the on-disk
                                // picture name.
                                htmlCampaign = htmlCampaign?.replace(regexImg, replacement)
                            }
                        }
                    } else {
                        // Verificar si está en template
                        if (htmlCampaign != null && !htmlCampaign.isEmpty() ) {
                            Timber.tag("pcampaign").d("We have not the file -> "+f.filename+" remove it from template")
                            // A missing video or picture only changes the page in template mode;
                            // in shell mode it simply gets no slide.
                            htmlCampaign = removeSlidesForFile(htmlCampaign, f.filename)
                        }
                    }
                }
            }
        }
    }catch(e: Exception) {
        Timber.tag("pcampaign").e(e )
    }


    // Shell mode closes the tags opened above. Template mode throws away any slides appended to
    // the builder, so only the patched template is written.
    if( htmlCampaign == null || htmlCampaign.isEmpty() ) {
        htmlToWrite.append("</div></div></body></html>")
        Timber.tag("pcampaign").i("The HTML generated is: " + htmlToWrite)
    }else{
        htmlToWrite.clear();
        htmlToWrite.append(htmlCampaign);
        Timber.tag("pcampaign").i("The HTML review is: " + htmlCampaign)
    }


    Timber.tag("pcampaign").i("The HTML is: " + htmlToWrite)
    // webFolder is not created here. If it does not exist, writeText throws, and the exception
    // reaches the caller, because it is outside the try.
    val indexFile = File(webFolder, "index.html")
    val tmp = File(webFolder, "index.html.tmp")
    tmp.writeText(htmlToWrite.toString(), Charsets.UTF_8)
    // The rename replaces index.html in one step. If rename fails, the file is copied over instead
    // and the temp file is removed.
    if (!tmp.renameTo(indexFile)) {
        tmp.copyTo(indexFile, overwrite = true)
        tmp.delete()
    }
    return indexFile
}

/**
 * Returns the list of local [MediaItem]s (sorted by index) for all files currently present on disk.
 * Items whose files are missing are silently skipped.
 * Only video and pic items are returned; a pic without a numeric duration lasts 5 seconds.
 */
fun collectLocalMediaFiles(listItems: List<CampaignMediaItem>, deviceId: Int): List<MediaItem> {
    val ctx = TheApp.instance.applicationContext
    val campaignDir = DeviceFacade.getCampaignDir(ctx, deviceId)
    val result = mutableListOf<MediaItem>()
    try {
        // A non-numeric index throws, and the exception is caught below, so an empty list is
        // returned.
        val sorted = listItems.sortedBy { it.index.toInt() }
        for (f in sorted) {
            val type = f.type
            val duration = f.duration
            Timber.tag("pcampaign").d("Finding file -> " + f.filename)
            val file = DeviceFacade.findPlaylistFile(campaignDir, f)
            // Unlike writePlaylistIndexHtml, findPlaylistFile is called here without the third
            // argument.
            if (file == null || !file.exists()) continue
            if (type == "video") {
                result.add(MediaItem.Video(file))
            } else if (type == "pic") {
                // For example, "2.5" gives 2500 ms and "abc" gives 5000 ms. Video items carry no
                // duration.
                val durationMs = (duration.toDoubleOrNull() ?: 5.0) * 1000
                result.add(MediaItem.Image2(file, durationMs.toLong()))
            }
        }
    } catch (e: Exception) {
        Timber.tag("pcampaign").e(e)
    }
    return result
}

/**
 * Readiness check for the idle playlist: every video/image item must be on disk and every web item
 * must have sc-idle-index.html extracted. The first missing file is downloaded and false is returned.
 */
fun isPlaylistReady(deviceId: Int): Boolean {
    val mi = PreferencesManager.getInstance()
    val listPrefs = mi.getCampaigns(TheApp.instance.applicationContext)
    val campaignPref = DeviceFacade.findCampaign(deviceId, listPrefs)
    // A missing campaign, or one not in idle playlist mode, counts as ready.
    if( campaignPref != null && campaignPref.isIdlePlaylist ){
        try {
            val listItems = parsePlaylist(campaignPref.idlePlayList)
            val ctx = TheApp.instance
            val campaignDir = DeviceFacade.getCampaignDir(ctx, deviceId)
            val verifyFile = File(campaignDir, "verified.bin")

            Timber.tag("pcampaign").i("Checking if we have to download the files for the playlist " + deviceId + " -> files  " + listItems.size)
            // Without verified.bin the playlist is not ready, and no download is started.
            if( !verifyFile.exists() ){
                Timber.tag("pcampaign").w("Doesn't exists the file verified.bin")
                return false
            }
            // Items are checked in JSON order, not sorted by index. At most one file is downloaded
            // per call, so three missing files take three calls returning false before a call can
            // return true.
            for( f in listItems ){
                try {
                    if (f.type.equals("web", ignoreCase = true)) {
                        // A web item is ready once its page is extracted. If it is not, an
                        // existing zip is unpacked first, and only a missing zip leads to a
                        // download.
                        if (isWebItemExtracted(campaignDir, f)) continue
                        val zipFile = getItemZipFile(campaignDir, f)
                        if (zipFile.exists()) {
                            val itemDir = getItemDirectory(campaignDir, f)
                            unzipMediaFile(zipFile, itemDir, f)
                            if (!isWebItemExtracted(campaignDir, f)) return false
                        } else {
                            // A blocking network call: the caller's thread waits for the whole
                            // download and unzip.
                            downloadFileSync(TheApp.instance, f, deviceId)
                            return false
                        }
                    } else {
                        val file = DeviceFacade.findPlaylistFile(campaignDir, f)
                        if (file == null || !file.exists()) {
                            downloadFileSync(TheApp.instance, f, deviceId)
                            return false
                        }
                    }
                }catch(e: Exception) {
                    Timber.tag("pcampaign").e(e)
                }
            }

            // Todos los archivos confirmados — resetear flag de reporte de media
            PreferencesManager.getInstance().updateMediaCampaign({c -> c.id == deviceId}, {cc -> cc.setFailed(false, "")}, false, false, TheApp.instance)
            try {
                CampaignReporter.enqueueView(deviceId, campaignPref.idlePlayListVersion)
                Timber.tag("pcampaign").i("playlist: all files confirmed — reportMediaSuccess sent for campaign $deviceId")
            } catch (e: Exception) {
                Timber.tag("pcampaign").e(e, "Error reporting media success for campaign $deviceId")
            }
        }catch(e: Exception) {
            Timber.tag("pcampaign").e(e)
            // Failures outside the per-item loop, such as a PreferencesManager or
            // campaign-directory error, make the playlist not ready.
            return false;
        }
    }
    return true;
}

/**
 * Returns the number of items in the idle playlist that have their local files
 * ready (video/image present on disk, web items unzipped with sc-idle-index.html
 * found or their zip present). Items with an empty filename, URL or type are
 * counted without a disk check. Returns 0 if the campaign is not in idle playlist mode.
 */
fun countPlayableItems(deviceId: Int): Int {
    return try {
        val ctx = TheApp.instance.applicationContext
        val campaignDir = DeviceFacade.getCampaignDir(ctx, deviceId)
        // Reads the campaign through StateMachineService, whereas isPlaylistReady reads it through
        // PreferencesManager.
        val pref = StateMachineService.findCampaignPrefs(deviceId)
        if (pref == null || !pref.isIdlePlaylist) return 0
        val list = parsePlaylist(pref.idlePlayList)

        var count = 0
        try {
            // Sorting does not change the count, but a non-numeric index throws before any item is
            // counted. The count is then still 0 when the exception is caught, so 0 is returned.
            list.sortedBy { it.index.toInt() }.forEach { f ->
                if (f.filename.isNotEmpty() && f.fileUrl.isNotEmpty() && f.type.isNotEmpty()) {
                    if (f.type.equals("web", ignoreCase = true)) {
                        // A web item counts if it is extracted or its zip is present. For example,
                        // a video on disk, a missing picture, a web item with only its zip, and an
                        // item with an empty URL give 3.
                        if (!isWebItemExtracted(campaignDir, f) && !getItemZipFile(campaignDir, f).exists()) return@forEach
                    } else {
                        val file = DeviceFacade.findPlaylistFile(campaignDir, f)
                        if (file == null || !file.exists()) return@forEach
                    }
                }
                count++
            }
        }catch(ex:Exception){
            Timber.tag("campaign_size").e(ex)
        }
        count
    } catch (e: Exception) {
        Timber.tag("campaign_size").e(e)
        0
    }
}

/**
 * Runs on the IO dispatcher within the activity's lifecycleScope and reports back to onComplete on
 * the main dispatcher. A duplicate key, a failed request, an error or a failed unzip gives null;
 * success gives the saved file.
 */
fun AppCompatActivity.downloadFileAsync(context: Context, mediaItem: CampaignMediaItem, deviceId: Int, onComplete: (File?) -> Unit) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            val fileUrl = mediaItem.fileUrl
            val campaignDir = DeviceFacade.getCampaignDir(context, deviceId)
            val webFolder = File(campaignDir, "web")
            val playlistFolder = File(webFolder, "playlist")
            if (!playlistFolder.exists()) playlistFolder.mkdirs()

            // Extensión del archivo guardado según el tipo de media
            val indexExt = when (mediaItem.type) {
                "video" -> ".mp4"
                "web" -> ".zip"
                "pic" -> ".png"
                else -> ""
            }
            // The type decides which extension is added, and the check ignores case. For example,
            // video "clip" is saved as "clip.mp4", "CLIP.MP4" is kept as it is, and an unknown
            // type keeps its filename.
            val name = if (indexExt.isNotEmpty() && !mediaItem.filename.lowercase().endsWith(indexExt)) "${mediaItem.filename}$indexExt"
            else mediaItem.filename
            // Built the same way as in downloadFileSync, so an async and a sync download of the
            // same file exclude each other.
            val downloadKey = "$deviceId/$name"
            if (!activeDownloads.add(downloadKey)) {
                Timber.tag("pcampaign").d("Download already in progress (async), skipping: $downloadKey")
                withContext(Dispatchers.Main) { onComplete(null) }
                return@launch
            }
            try {
                val fileName = File(playlistFolder, name)
                // Rejects names such as "../x" that resolve outside the playlist folder.
                if (!isInsideFolder(playlistFolder, fileName)) throw IOException("Invalid file name: $name")
                Timber.tag("pcampaign").i("We'll download the file: $fileUrl to $playlistFolder/$name")

                val client = OkHttpClient()

                val request = Request.Builder().url(fileUrl).build()

                val response = FirebasePerfOkHttpClient.execute(client.newCall(request))

                // The response is closed before throwing; the outer catch then reports null.
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("Failed: ${response.message}")
                }

                // The body is written to "<name>.tmp" first, so the real file name only appears
                // once the copy is complete. The temp file is deleted if the copy fails.
                val tmp = File(playlistFolder, "$name.tmp")
                try {
                    response.body?.byteStream().use { input ->
                        tmp.outputStream().use { out ->
                            input?.copyTo(out)
                        }
                    }
                    if (!tmp.renameTo(fileName)) {
                        tmp.copyTo(fileName, overwrite = true)
                        tmp.delete()
                    }
                } catch (e: Exception) {
                    tmp.delete()
                    throw e
                }

                if (fileName.extension.contains("zip")) {
                    // Every ".zip" in the path is removed. For example, ".../playlist/promo.zip"
                    // unpacks into ".../playlist/promo", the folder getItemDirectory gives for
                    // "promo" or "promo.zip".
                    val outputDir = File(fileName.absolutePath.replace(".zip", ""))
                    val unzipSuccess = unzipMediaFile(fileName, outputDir, mediaItem)
                    if (unzipSuccess) {
                        Timber.tag("pcampaign").i("Unzip success for $fileName")
                    } else {
                        // The zip stays on disk after a failed unzip, so isPlaylistReady can retry
                        // extracting it later without downloading.
                        withContext(Dispatchers.Main) { onComplete(null) }
                        return@launch
                    }
                }

                withContext(Dispatchers.Main) { onComplete(fileName) }
            } catch (e: Exception) {
                Timber.tag("pcampaign").e(e)
                withContext(Dispatchers.Main) { onComplete(null) }
            } finally {
                // Runs on every exit after the key was added, so a later call can download the
                // same file again.
                activeDownloads.remove(downloadKey)
            }
        } catch (e: Exception) {
            Timber.tag("pcampaign").e(e)
            withContext(Dispatchers.Main) { onComplete(null) }
        }
    }
}

/**
 * Blocks until the file is saved and, for zips, unpacked. Returns the saved file, or null for an
 * empty URL, a download already running, or an error (errors are logged). A failed unzip still
 * returns the zip file.
 */
fun downloadFileSync(context: Context, mediaItem: CampaignMediaItem, deviceId: Int): File? {
    val fileUrl = mediaItem.fileUrl
    if (fileUrl.isEmpty()) return null
    val campaignDir = DeviceFacade.getCampaignDir(context, deviceId)
    val webFolder = File(campaignDir, "web")
    val playlistFolder = File(webFolder, "playlist")
    if (!playlistFolder.exists()) playlistFolder.mkdirs()

    // Extensión del archivo guardado según el tipo de media
    val indexExt = when (mediaItem.type) {
        "video" -> ".mp4"
        "web" -> ".zip"
        "pic" -> ".png"
        else -> ""
    }
    val name = if (indexExt.isNotEmpty() && !mediaItem.filename.lowercase().endsWith(indexExt)) "${mediaItem.filename}$indexExt"
    else mediaItem.filename
    val downloadKey = "$deviceId/$name"
    if (!activeDownloads.add(downloadKey)) {
        Timber.tag("pcampaign").d("Download already in progress (sync), skipping: $downloadKey")
        return null
    }
    try {
        val fileName = File(playlistFolder, name)
        if (!isInsideFolder(playlistFolder, fileName)) throw IOException("Invalid file name: $name")
        Timber.tag("pcampaign").i("We'll download the file: $fileUrl to $playlistFolder/$name")

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(fileUrl)
            .build()

        // use closes the response on both success and failure. The lambda's last value, fileName,
        // becomes the return value.
        return FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val tmp = File(playlistFolder, "$name.tmp")
            try {
                // A missing body throws, so no empty file replaces an existing one.
                val body = response.body ?: throw IOException("Empty response body")
                body.source().use { source ->
                    tmp.sink().buffer().use { sink -> sink.writeAll(source) }
                }
                if (!tmp.renameTo(fileName)) {
                    tmp.copyTo(fileName, overwrite = true)
                    tmp.delete()
                }
            } catch (e: Exception) {
                tmp.delete()
                throw e
            }

            // Only an exact lowercase "zip" extension is unpacked; the output folder is the file
            // name without its extension, beside the zip.
            if (fileName.extension == "zip") {
                val outputDir = File(fileName.parentFile, fileName.nameWithoutExtension)
                val unzipSuccess = unzipMediaFile(fileName, outputDir, mediaItem)
                if (unzipSuccess) {
                    Timber.tag("pcampaign").i("Unzip success for $fileName")
                    // Sent only after a successful unzip, as a local broadcast asking the player
                    // activity to update; plain media downloads send nothing.
                    val broadcastIntent = Intent("BROADCAST_PLAYER")
                    broadcastIntent.putExtra("message", "updatePlayerActivity")
                    LocalBroadcaster.getInstance(TheApp.instance).sendBroadcast(broadcastIntent)
                } else {
                    Timber.tag("pcampaign").w("Unzip failed for $fileName")
                }
            }

            fileName
        }
    } catch (e: Exception) {
        Timber.tag("pcampaign").e(e, "Error downloading file: $fileUrl")
    } finally {
        activeDownloads.remove(downloadKey)
    }
    return null
}

/**
 * Depth-first search. Entries are visited in listFiles order, and a subfolder is searched fully
 * before later entries at the same level. Returns the first matching file's absolute path, or null
 * when the root is missing, is not a directory, or cannot be listed.
 */
fun findFileRecursive(rootDir: String, fileName: String): String? {
    val rootFile = File(rootDir)
    if (!rootFile.exists() || !rootFile.isDirectory) return null

    val files = rootFile.listFiles() ?: return null

    for (file in files) {
        if (file.isDirectory) {
            val found = findFileRecursive(file.absolutePath, fileName)
            if (found != null) {
                return found // encontrado en subcarpeta
            }
        } else if (file.isFile && file.name == fileName) {
            return file.absolutePath
        }
    }

    return null // no encontrado
}


/**
 * Returns a fixed placeholder page with animated grey bars and a "Loading content..." label;
 * nothing in it depends on the playlist.
 */
fun getLoadingHtml(): String {
    val html = """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1">

<style>

body{
    margin:0;
    background:#111;
    height:100vh;
    display:flex;
    justify-content:center;
    align-items:center;
    font-family:Arial;
}

.container{
    width:60%;
}

.shimmer{
    height:20px;
    margin-bottom:16px;
    border-radius:4px;
    background:linear-gradient(
        90deg,
        #222 25%,
        #333 50%,
        #222 75%
    );
    background-size:400% 100%;
    animation:loading 1.4s infinite;
}

.shimmer.large{
    height:160px;
}

@keyframes loading{
    0%{
        background-position:100% 0
    }
    100%{
        background-position:-100% 0
    }
}

.logo{
    position:absolute;
    bottom:40px;
    font-size:18px;
    color:#666;
}

</style>
</head>

<body>

<div class="container">
    <div class="shimmer large"></div>
    <div class="shimmer"></div>
    <div class="shimmer"></div>
</div>

<div class="logo">
Loading content...
</div>

</body>
</html>
""".trimIndent()

    return html
}

fun hasOnlyVideoOrPicItems(listItems: List<CampaignMediaItem>, deviceId: Int): Boolean {
    val kTypes = setOf("video", "pic")
    // An empty list is not treated as "only video or pic".
    if (listItems.isEmpty()) return false
    // Case-insensitive, so ["video", "PIC"] gives true and ["video", "web"] gives false.
    return listItems.all { it.type.lowercase() in kTypes }
}

fun isWebItemExtracted(path: File, item: CampaignMediaItem): Boolean {
    val itemDir = getItemDirectory(path, item)
    // A missing item folder means not extracted. A zip that exists beside it is not enough.
    if (!itemDir.isDirectory) return false

    // 🔹 búsqueda recursiva
    return findFileRecursive(itemDir.absolutePath, "sc-idle-index.html") != null
}

/**
 * Each array element must be an object with string-convertible "index", "filename", "type",
 * "file_url" and "duration". A missing key throws, and the items parsed so far are returned: if
 * the second of three objects lacks "duration", only the first is returned. Invalid JSON gives an
 * empty list.
 */
fun parsePlaylist(string: String): List<CampaignMediaItem> {
    val ret = mutableListOf<CampaignMediaItem>()
    try {
        if (string.isNullOrEmpty()) return ret
        val items = JSONArray(string)

        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            val index = obj.getString("index")
            val filename = obj.getString("filename")
            val type = obj.getString("type")
            val fileUrl = obj.getString("file_url")
            val duration = obj.getString("duration")

            ret.add(
                CampaignMediaItem(
                    index,
                    filename,
                    type,
                    fileUrl,
                    duration
                )
            )
        }
    } catch (e: Exception) {
        Timber.tag("pcampaign").e(e)
    }
    return ret
}

fun removeSlidesForFile(html: String?, filename: String): String? {

    // 1️⃣ Validación inicial
    if (html.isNullOrEmpty() || !html.contains(filename)) {
        return html
    }

    // 2️⃣ Parsear HTML
    val doc = Jsoup.parse(html)

    // 3️⃣ Buscar src que contenga el filename
    val targetElements = doc.select("""[src*="$filename"]""")
    targetElements.forEach { target ->
        // 4️⃣ Buscar el swiper-slide
        val slide = target.parents().firstOrNull { it.hasClass("swiper-slide") }
        val removeElementText = slide?.outerHtml()

        Timber.tag("pcampaign").i("Remove targetElements -<"+targetElements+" > Block -> "+removeElementText)

        slide?.remove()
    }

    // 5️⃣ Retornar HTML actualizado
    return doc.outerHtml()
}

/**
 * Creates the target folder and delegates to unzipArchive. Any exception becomes false after
 * logging.
 */
fun unzipMediaFile(file: File, path: File, mediaItem: CampaignMediaItem): Boolean {
    return try {
        Timber.tag("pcampaign").w("We'll unzip the file: $file to $path")
        val folder = File(path, "")
        if (!folder.exists()) folder.mkdirs()

        unzipArchive(file.absolutePath, folder.absolutePath)
    } catch (e: Exception) {
        Timber.tag("pcampaign").e(e)
        false
    }
}

/**
 * Returns true only if at least one entry was written; a zip holding nothing but macOS metadata
 * gives false. On any error the whole target folder is deleted and false is returned.
 */
fun unzipArchive(zipFilePath: String, targetDir: String): Boolean {
    val destFolder = File(targetDir)
    // 🔥 crear carpeta destino si no existe
    if (!destFolder.exists()) {
        destFolder.mkdirs()
    }
    try{
        var isUnzip = false;
        val zip = ZipFile(zipFilePath)
        zip.use {
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()

                // Backslash separators are normalized so entries written with Windows paths still
                // create subfolders.
                val entryName = entry.name.replace("\\", "/")

                // Ignorar metadatos de macOS
                if (entryName.startsWith("__MACOSX/") || entryName.endsWith(".DS_Store")) continue

                // 🔒 validar ZipSlip
                val outFile = File(destFolder, entryName)
                val canonicalDest = destFolder.canonicalFile
                val canonicalOut = outFile.canonicalFile

                // Each entry must resolve to the target folder or below it after canonicalization.
                // An entry such as "../x" throws, and that aborts the whole extraction.
                if (canonicalOut.path != canonicalDest.path &&
                    !canonicalOut.path.startsWith(canonicalDest.path + File.separator)) {
                    throw IllegalArgumentException("Entrada del ZIP inválida: $entryName")
                }

                // Parent folders are created for every entry, because a zip may list files without
                // listing their directories first.
                canonicalOut.parentFile?.mkdirs()
                if (entry.isDirectory) {
                    canonicalOut.mkdirs()
                } else {
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(canonicalOut).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                isUnzip = true;
            }
        }
        return isUnzip
    }catch (e: Exception) {
        Timber.tag("pcampaign").e(e)
        // 🔥 eliminar carpeta destino si algo salió mal
        if (destFolder.exists()) {
            // This deletes the entire target folder, including files extracted earlier in this run
            // and anything it held before.
            destFolder.deleteRecursively()
        }
        return false
    }
}

/** True if [file] resolves to a location below [folder]. */
private fun isInsideFolder(folder: File, file: File): Boolean {
    val base = folder.canonicalFile
    val target = file.canonicalFile
    // The separator suffix means the folder itself, or a sibling whose name merely starts with the
    // folder name, is not counted as inside.
    return target.path.startsWith(base.path + File.separator)
}

/** Playlist directory of a campaign. */
private fun getPlaylistDirectory(campaignDir: File): File =
    File(File(campaignDir, "web"), "playlist")

/** Folder name of a media item: its filename without a trailing .zip. */
private fun getItemFolderName(f: CampaignMediaItem): String =
    if (f.filename.lowercase().endsWith(".zip")) f.filename.dropLast(4) else f.filename

/**
 * For filename "promo.zip" or "promo" this is web/playlist/promo under the campaign directory;
 * "PROMO.ZIP" gives "PROMO".
 */
fun getItemDirectory(path: File, item: CampaignMediaItem): File =
    File(getPlaylistDirectory(path), getItemFolderName(item))

/**
 * For filename "promo.zip" or "promo" this is web/playlist/promo.zip; "PROMO.ZIP" gives
 * "PROMO.zip", with a lowercase extension.
 */
fun getItemZipFile(path: File, item: CampaignMediaItem): File =
    File(getPlaylistDirectory(path), getItemFolderName(item) + ".zip")
