/*
 * Downloads one DownloadItem over HTTP into shared storage, resuming from bytes already saved by
 * sending a Range header, and reports progress through an optional PlaylistCache listener. start()
 * must run first: it checks and sets the item's status, parses the URL, fills url, dir and
 * fileName, creates the folder, then calls download(). download() calls one transfer method per
 * attempt: on API 30 and up it writes into a MediaStore Downloads row, below that into a plain
 * file through RandomAccessFile. Each transfer method ends in settle() or retryLater(), which read
 * the shared done flag and the item's sizes to decide whether download() loops again. The transfer
 * loops also reset attempt to 0.
 */
package app.bridge

import app.notify.DownloadNotification
import app.media.DownloadsUri
import app.storage.Storage
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import app.download.DownloadItem
import app.support.AppUtils
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Handles a single item; url, dir and fileName are lateinit and only start() assigns them.
 */
class FileDownloader(private val context: Context, @JvmField val item: DownloadItem) {
    private lateinit var url: URL
    private lateinit var dir: String
    private lateinit var fileName: String
    /**
     * Counts calls made by download(); both transfer loops set it back to 0 when they exit.
     */
    private var attempt = 0
    private val notification = DownloadNotification()
    @JvmField
    var listener: PlaylistCache? = null
    @JvmField
    var done = true

    init {
        notification.context = context
        notification.timeout = 11000
    }

    fun download() {
        // Each call to download() gets a fresh count of up to six tries.
        attempt = 0
        while (attempt < 6) {
            val shouldRetry = if (Build.VERSION.SDK_INT >= 30) {
                downloadViaMediaStore()
            } else {
                downloadViaFile()
            }
            // A false result means the item reached a final state, so the loop stops without the
            // code below.
            if (!shouldRetry) {
                return
            }
            attempt++
        }
        // Reached only when attempt gets to 6: the notification is cancelled, status is set to 5,
        // and the listener is told.
        notification.cancel()
        item.setStatus(5)
        listener?.updateItem(item)
    }

    fun start(address: String) {
        // Only an item with status 1 is started; any other status returns without change.
        if (item.status != 1) {
            return
        }
        try {
            // The literal address "ERROR" sets status 5 without opening any connection.
            if (address == "ERROR") {
                item.status = 5
                listener?.updateItem(item)
                return
            }
            // done must be false before download() so that settle() and retryLater() can ask for
            // more attempts.
            done = false
            item.status = 2
            // A malformed address throws here and is caught below, which replaces status 2 with 5.
            url = URL(address)
            fileName = item.fileName
            val downloadDir = item.downloadDir
            dir = downloadDir
            // Splits off the last character and joins it back, so the result is the same
            // directory. For example, "/sdcard/Dl" becomes File("/sdcard/D" + "l/"), which is
            // /sdcard/Dl.
            val lastIndex = downloadDir.lastIndex
            val lastChar = downloadDir.substring(lastIndex, downloadDir.length)
            val head = downloadDir.substring(0, lastIndex)
            val folder = File(head + "$lastChar/")
            // Creates the whole directory chain when missing, since downloadViaFile() creates its
            // file inside dir.
            if (!folder.exists()) {
                folder.mkdirs()
            }
            download()
        } catch (e: MalformedURLException) {
            item.status = 5
            listener?.updateItem(item)
        }
    }

    private fun downloadViaFile(): Boolean {
        try {
            val file = File(dir, fileName)
            var offset = 0L
            // The length of an existing file is the resume point; a new file starts at offset 0.
            if (file.exists()) {
                offset = file.length()
            } else {
                file.createNewFile()
            }
            val connection = url.openConnection() as HttpURLConnection
            // Asks for everything from offset to the end, e.g. offset 4000 sends "bytes=4000-".
            connection.setRequestProperty("Range", "bytes=$offset-")
            connection.connectTimeout = 10000
            connection.useCaches = false
            val lengthHeader = connection.getHeaderField("content-length")
            var contentLength = -1L
            // A missing or non-numeric header makes toLong throw, which leaves contentLength at
            // -1.
            try {
                contentLength = lengthHeader.toLong()
            } catch (e: Exception) {
            }
            if (contentLength < 0) {
                // Only -1 falls back to the item's known size minus offset; any other negative
                // value throws into the catch, which calls retryLater().
                if (contentLength != -1L) {
                    throw Exception()
                }
                contentLength = item.getFileSize() - offset
            }
            item.downloadedSize = offset
            // fileSize is the remaining bytes plus the offset. For example, 4000 bytes on disk
            // and a Content-Length of 6000 give 10000.
            item.fileSize = contentLength + offset
            // When the bytes on disk already reach fileSize, nothing is read: status becomes 4 and
            // settle() runs.
            if (offset < item.getFileSize()) {
                val responseCode = connection.responseCode
                // Only 200 and 206 lead to a transfer; any other code disconnects and calls
                // retryLater().
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    val output = RandomAccessFile(file, "rw")
                    try {
                        val inputStream = connection.inputStream
                        // Positions the write after the bytes already on disk, so new data goes
                        // after them.
                        output.seek(offset)
                        // Reads up to 80 KiB per chunk.
                        val buffer = ByteArray(81920)
                        item.setStatus(3)
                        val listener: PlaylistCache? = listener
                        if (listener != null) {
                            listener.activity.runOnUiThread(AdapterUpdateTask(listener.activity, item, 2))
                        }
                        try {
                            while (true) {
                                // read returns -1 at end of stream; 0 or less ends the loop.
                                val read = inputStream.read(buffer)
                                if (read <= 0) {
                                    break
                                }
                                // Creates the Storage singleton before availableBytes() is
                                // queried.
                                if (Storage.instance == null) {
                                    Storage.instance = Storage()
                                }
                                // When the storage has under 1000000000 bytes free, the retry count
                                // is reset and done is set. The chunk already read is still
                                // written, and then the loop ends.
                                if (Storage.availableBytes() < 1000000000) {
                                    attempt = 0
                                    val listener2: PlaylistCache? = this.listener
                                    if (listener2 != null) {
                                        listener2.activity.runOnUiThread(ToastRunnable(0))
                                    }
                                    done = true
                                }
                                output.write(buffer, 0, read)
                                // Running total, e.g. offset 4000 plus a full 81920-byte read
                                // gives 85920, which becomes the next offset.
                                val written = read + offset
                                item.downloadedSize = written
                                val listener3: PlaylistCache? = this.listener
                                if (listener3 != null) {
                                    listener3.activity.runOnUiThread(AdapterUpdateTask(listener3.activity, item, 3))
                                }
                                // Stops once the total goes past the expected size.
                                if (item.getFileSize() < written) {
                                    break
                                }
                                if (shouldStop()) {
                                    done = true
                                }
                                // done may come from low storage or shouldStop(); the chunk
                                // already read has been written before the loop ends.
                                if (done) {
                                    break
                                }
                                offset = written
                            }
                        } finally {
                            // Any exit from the transfer loop starts the retry count over
                            attempt = 0
                        }
                    } finally {
                        // A failed close is ignored, and disconnect() still runs.
                        try {
                            output.close()
                        } catch (e: IOException) {
                        }
                        connection.disconnect()
                    }
                } else {
                    connection.disconnect()
                    return retryLater()
                }
            } else {
                connection.disconnect()
                item.setStatus(4)
            }
        } catch (e: Exception) {
            return retryLater()
        } catch (e: Throwable) {
            return settle()
        }
        return settle()
    }

    private fun downloadViaMediaStore(): Boolean {
        try {
            val resolver = context.contentResolver
            val initialValues = ContentValues()
            // _size of the matching row supplies the resume offset.
            val projection = arrayOf(android.provider.BaseColumns._ID, "_display_name", "_size")
            // Matches rows whose relative path contains ValreVan and whose display name is the
            // file name. The newest row comes first.
            val selectionArgs = arrayOf("%ValreVan%", fileName)
            val selection = StringBuilder().append("relative_path LIKE?").append("AND _display_name LIKE?").toString()
            // Newest matching row first, so moveToFirst() picks the most recently modified one.
            val query = resolver.query(DownloadsUri.getUri(), projection, selection, selectionArgs, "date_modified DESC")
            var offset = 0L
            var uri: Uri? = null
            // A null cursor or one with no rows means there is no existing entry to resume.
            if (query == null || !query.moveToFirst()) {
                query?.close()
                // With no MediaStore row but a file already at Download/ValreVan, the item fails
                // and no other attempt follows.
                if (!File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/ValreVan/" + fileName).exists()) {
                    initialValues.put("_display_name", fileName)
                    initialValues.put("relative_path", "Download/ValreVan")
                    // Inserts a new row at offset 0; if insert returns null, uri stays null and
                    // the method goes straight to settle().
                    uri = resolver.insert(DownloadsUri.getUri(), initialValues)
                } else {
                    item.setStatus(5)
                    val listener: PlaylistCache? = listener
                    if (listener != null) {
                        listener.updateItem(item)
                    }
                    return false
                }
            } else if (query.moveToFirst()) {
                // use closes the cursor after reading the row id and its _size.
                val rowId = query.use {
                    val id = query.getLong(query.getColumnIndexOrThrow(android.provider.BaseColumns._ID))
                    query.getString(query.getColumnIndexOrThrow("_display_name"))
                    offset = query.getLong(query.getColumnIndexOrThrow("_size"))
                    id
                }
                query.close()
                // Builds the content URI of the found row from its id.
                uri = ContentUris.withAppendedId(DownloadsUri.getUri(), rowId)
            }
            if (uri != null) {
                val connection = url.openConnection() as HttpURLConnection
                // The offset here is the row's stored size, so the request resumes after what
                // MediaStore already holds.
                connection.setRequestProperty("Range", "bytes=$offset-")
                connection.connectTimeout = 10000
                connection.useCaches = false
                val lengthHeader = connection.getHeaderField("content-length")
                var contentLength = -1L
                try {
                    contentLength = lengthHeader.toLong()
                } catch (e: Exception) {
                }
                if (contentLength < 0) {
                    if (contentLength != -1L) {
                        throw Exception()
                    }
                    contentLength = item.getFileSize() - offset
                }
                item.downloadedSize = offset
                item.fileSize = contentLength + offset
                if (offset < item.getFileSize()) {
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // "wa" opens the row in append mode, so no seek is needed; a null stream
                        // skips the transfer and falls through to settle().
                        val output = resolver.openOutputStream(uri, "wa")
                        if (output != null) {
                            try {
                                val inputStream = connection.inputStream
                                val buffer = ByteArray(81920)
                                item.setStatus(3)
                                val listener2: PlaylistCache? = listener
                                if (listener2 != null) {
                                    listener2.activity.runOnUiThread(AdapterUpdateTask(listener2.activity, item, 2))
                                }
                                try {
                                    while (true) {
                                        val read = inputStream.read(buffer)
                                        if (read <= 0) {
                                            break
                                        }
                                        if (Storage.instance == null) {
                                            Storage.instance = Storage()
                                        }
                                        // Unlike downloadViaFile(), attempt is not reset here, but
                                        // the finally below resets it when the loop exits.
                                        if (Storage.availableBytes() < 1000000000) {
                                            val listener3: PlaylistCache? = listener
                                            if (listener3 != null) {
                                                listener3.activity.runOnUiThread(ToastRunnable(0))
                                            }
                                            done = true
                                        }
                                        output.write(buffer, 0, read)
                                        val written = read + offset
                                        item.downloadedSize = written
                                        val listener4: PlaylistCache? = listener
                                        if (listener4 != null) {
                                            listener4.activity.runOnUiThread(AdapterUpdateTask(listener4.activity, item, 3))
                                        }
                                        if (item.getFileSize() < written) {
                                            break
                                        }
                                        if (shouldStop()) {
                                            done = true
                                        }
                                        if (done) {
                                            break
                                        }
                                        offset = written
                                    }
                                } finally {
                                    // Any exit from the transfer loop starts the retry count over
                                    attempt = 0
                                }
                            } finally {
                                // Both close() and disconnect() run whether the loop ends normally
                                // or throws.
                                output.close()
                                connection.disconnect()
                            }
                        }
                    } else {
                        connection.disconnect()
                        return retryLater()
                    }
                } else {
                    connection.disconnect()
                    item.setStatus(4)
                }
            }
        } catch (e: Exception) {
            // Exceptions, including the throw for a negative length other than -1, ask for another
            // attempt.
            return retryLater()
        } catch (e: Throwable) {
            return settle()
        }
        return settle()
    }

    /**
     * Decides whether the transfer loop must stop based on network settings.
     */
    private fun shouldStop(): Boolean {
        val appUtils = AppUtils.instance ?: AppUtils().also {
            AppUtils.instance = it
        }
        // Downloading continues only when mobile data is allowed or the network type is 1, and
        // then only while downloadEnabled is true. For example, with mobile data disallowed and
        // type 0 it returns true.
        if (appUtils.mobileDataAllowed || appUtils.getNetworkType() == 1) {
            return !appUtils.downloadEnabled
        }
        return true
    }

    // Returns true when another attempt should be made, false once the item is finished or pending
    private fun settle(): Boolean {
        // While the item is still unfinished and short of its size, waits a second and asks
        // download() for another attempt. An interrupted wait ends retrying instead.
        if (!done && item.getDownloadedSize() < item.getFileSize() && sleepOneSecond()) {
            return true
        }
        // On every path past this line done is true, so later calls take this branch too.
        done = true
        // When the item is complete, status becomes 4, the listener scans the file, and a
        // notification is shown under a fresh id from the AppUtils counter.
        if (item.getDownloadedSize() >= item.getFileSize()) {
            item.setStatus(4)
            val listener: PlaylistCache? = listener
            if (listener != null) {
                listener.scanMediaFile(item)
            }
            val appUtils = AppUtils.instance ?: AppUtils().also {
                AppUtils.instance = it
            }
            val counter = appUtils.nextCounter()
            notification.setNotificationId(counter)
            notification.show(item.getFileName())
        } else {
            // When the item is incomplete and no retry was made, status is set back to 1 and the
            // listener updates the item.
            item.setStatus(1)
            val listener2: PlaylistCache? = listener
            if (listener2 != null) {
                listener2.updateItem(item)
            }
        }
        return false
    }

    // Always asks for another attempt after waiting a second
    private fun retryLater(): Boolean {
        // Uses <= rather than settle()'s <, so a download exactly at its size still retries while
        // done is false.
        if (!done && item.getDownloadedSize() <= item.getFileSize() && sleepOneSecond()) {
            return true
        }
        // Sets done and waits another second before still returning true, so the next attempt
        // breaks out of its transfer loop after one chunk.
        done = true
        try {
            Thread.sleep(1000L)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return true
    }

    // Returns false if the wait was interrupted
    private fun sleepOneSecond(): Boolean {
        // A caught interrupt returns false; Thread.sleep clears the thread's interrupted status
        // when it throws.
        return try {
            Thread.sleep(1000L)
            true
        } catch (e: InterruptedException) {
            false
        }
    }
}
