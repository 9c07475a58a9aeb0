package com.example.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's media store: the provider behind authority "media"
 * ([MediaStore.AUTHORITY]), for runs under Robolectric. Rows live in memory, the media are real
 * files in a private folder. Only what the app calls is served: queries of the image and video
 * collections, reads from the files, insert / write / update / delete, and the trash and delete
 * requests, whose dialog [confirm] answers with OK.
 *
 * Uris: content://media/<volume>/(images|video)/media[/<id>], any volume name.
 */
class FakeMediaStore : ContentProvider() {

    private class Row(
        val id: Long,
        val isVideo: Boolean,
        val file: File,
        val relativePath: String,
        val mime: String,
        val dateTaken: Long?,
        val dateAdded: Long,
        var pending: Int,
        var trashed: Int = 0,
        var favorite: Int = 0
    )

    /** A trash or delete request whose confirmation dialog is open. */
    private class Request(val method: String, val uris: List<Uri>, val values: ContentValues?)

    private val rows = mutableListOf<Row>()
    private var nextId = 1L
    @Volatile
    private var request: Request? = null
    private val root by lazy { context!!.getDir("sdcard", Context.MODE_PRIVATE) }

    override fun onCreate() = true

    private fun isVideo(uri: Uri) = uri.pathSegments.getOrNull(1) == "video"

    private fun idOf(uri: Uri) = uri.pathSegments.getOrNull(3)?.toLongOrNull()

    private fun find(uri: Uri): Row? {
        val id = idOf(uri) ?: return null
        return synchronized(rows) { rows.find { it.id == id } }
    }

    private fun rowOf(uri: Uri) = find(uri) ?: throw FileNotFoundException("No media row for $uri")

    /** Trashed rows are left out, as the phone does by default; newest-modified first. */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val id = idOf(uri)
        val found = synchronized(rows) {
            rows.filter { it.isVideo == isVideo(uri) && it.trashed == 0 && (id == null || it.id == id) }
        }
        val columns = projection ?: ALL_COLUMNS
        val cursor = MatrixCursor(columns)
        for (row in found.sortedByDescending { it.file.lastModified() }) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A stream of our own: BitmapFactory.decodeFile's close needs java.io opened to Robolectric.
            if (!row.isVideo) row.file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaColumns._ID -> row.id
                    MediaColumns.DISPLAY_NAME -> row.file.name
                    MediaColumns.SIZE -> row.file.length()
                    MediaColumns.DATE_ADDED -> row.dateAdded
                    MediaColumns.DATE_MODIFIED -> row.file.lastModified() / 1000
                    MediaColumns.DATE_TAKEN -> row.dateTaken
                    MediaColumns.MIME_TYPE -> row.mime
                    MediaColumns.WIDTH -> bounds.outWidth.coerceAtLeast(0)
                    MediaColumns.HEIGHT -> bounds.outHeight.coerceAtLeast(0)
                    MediaColumns.RELATIVE_PATH -> row.relativePath
                    MediaColumns.BUCKET_DISPLAY_NAME -> row.relativePath.trimEnd('/').substringAfterLast('/')
                    MediaColumns.IS_PENDING -> row.pending
                    MediaColumns.IS_FAVORITE -> row.favorite
                    MediaColumns.IS_TRASHED -> row.trashed
                    MediaColumns.DURATION -> if (row.isVideo) 0L else null
                    else -> null
                }
            })
        }
        return cursor
    }

    /** Creates the row and an empty file at RELATIVE_PATH/DISPLAY_NAME; the caller writes it via openOutputStream. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        val video = isVideo(uri)
        val name = v.getAsString(MediaColumns.DISPLAY_NAME) ?: "media"
        val path = (v.getAsString(MediaColumns.RELATIVE_PATH) ?: if (video) "Movies" else "Pictures").trimEnd('/') + "/"
        val file = File(root, path + name).apply { parentFile!!.mkdirs(); createNewFile() }
        val mime = v.getAsString(MediaColumns.MIME_TYPE) ?: mimeOf(name) ?: "application/octet-stream"
        val row = synchronized(rows) {
            Row(nextId++, video, file, path, mime, v.getAsLong(MediaColumns.DATE_TAKEN),
                System.currentTimeMillis() / 1000, v.getAsInteger(MediaColumns.IS_PENDING) ?: 0)
                .also { rows += it }
        }
        return ContentUris.withAppendedId(uri, row.id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = find(uri) ?: return 0
        values?.getAsInteger(MediaColumns.IS_PENDING)?.let { row.pending = it }
        values?.getAsInteger(MediaColumns.IS_TRASHED)?.let { row.trashed = it }
        values?.getAsInteger(MediaColumns.IS_FAVORITE)?.let { row.favorite = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val row = find(uri) ?: return 0
        synchronized(rows) { rows.remove(row) }
        row.file.delete()
        return 1
    }

    override fun getType(uri: Uri): String? = find(uri)?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rowOf(uri).file, ParcelFileDescriptor.parseMode(mode))

    /**
     * Plain reads (mode "r" arrives here with the any-type filter) get the file. Image opens get none:
     * Robolectric's native ImageDecoder decodes a descriptor with the JNIEnv of another thread, which
     * now and then aborts the JVM when the app decodes on two threads. With null,
     * ImageDecoder.createSource(resolver, uri) reads through openInputStream; loadThumbnail
     * (EXTRA_SIZE) has no such path and gets FileNotFoundException, so the app uses its own thumbnails.
     */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? = when {
        mimeTypeFilter == ANY_TYPE -> super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        opts?.containsKey(ContentResolver.EXTRA_SIZE) == true -> throw FileNotFoundException("No thumbnail for $uri")
        else -> null
    }

    /** MediaStore.createTrashRequest / createDeleteRequest: answers with the dialog's PendingIntent. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != TRASH && method != DELETE) return super.call(method, arg, extras)
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        request = Request(method, uris, extras.getParcelable("content_values", ContentValues::class.java))
        val intent = Intent(method).putParcelableArrayListExtra("uris", ArrayList(uris))
        val dialog = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Bundle().apply { putParcelable("result", dialog) }
    }

    /**
     * Plays the user pressing OK in the open trash or delete dialog: trashes (IS_TRASHED) or deletes
     * its rows and files, then hands RESULT_OK to [activity], which launched the dialog. Returns
     * false when no dialog is open.
     */
    @Suppress("DEPRECATION")
    fun confirm(activity: Activity): Boolean {
        val r = request ?: return false
        request = null
        for (uri in r.uris) {
            if (r.method == DELETE) delete(uri, null, null) else update(uri, r.values, null, null)
        }
        val sent = shadowOf(activity).lastIntentSenderRequest ?: return true
        shadowOf(activity).callOnActivityResult(sent.requestCode, Activity.RESULT_OK, Intent())
        return true
    }

    /** Copies [source] in under [relativePath] (e.g. "Pictures/Screenshots/"), keeping its date. */
    fun add(source: File, relativePath: String): Uri {
        val video = mimeOf(source.name).orEmpty().startsWith("video/")
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = insert(collection, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, source.name)
            put(MediaColumns.RELATIVE_PATH, relativePath)
        })
        val file = rowOf(uri).file
        source.copyTo(file, overwrite = true)
        file.setLastModified(source.lastModified())
        return uri
    }

    /** Copies every photo and video under [folder]: photos to Pictures/<subfolder>/, videos to Movies/<subfolder>/. */
    fun addFolder(folder: File) {
        folder.walkTopDown().filter { it.isFile && mimeOf(it.name) != null }.sorted().forEach { file ->
            val top = if (mimeOf(file.name)!!.startsWith("video/")) "Movies" else "Pictures"
            val sub = file.parentFile!!.relativeTo(folder).invariantSeparatorsPath
            add(file, if (sub.isEmpty()) "$top/" else "$top/$sub/")
        }
    }

    companion object {
        private const val TRASH = "create_trash_request"
        private const val DELETE = "create_delete_request"
        private const val ANY_TYPE = "*/*"
        private val ALL_COLUMNS = arrayOf(
            MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE, MediaColumns.DATE_ADDED,
            MediaColumns.DATE_MODIFIED, MediaColumns.DATE_TAKEN, MediaColumns.MIME_TYPE, MediaColumns.WIDTH,
            MediaColumns.HEIGHT, MediaColumns.RELATIVE_PATH, MediaColumns.BUCKET_DISPLAY_NAME,
            MediaColumns.IS_PENDING, MediaColumns.IS_FAVORITE, MediaColumns.IS_TRASHED, MediaColumns.DURATION
        )

        private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "heic" -> "image/heic"
            "mp4", "m4v" -> "video/mp4"
            "3gp" -> "video/3gpp"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "mov" -> "video/quicktime"
            else -> null
        }

        /** Creates the stand-in and registers it for authority "media" in the running Robolectric app. */
        fun register(): FakeMediaStore =
            Robolectric.buildContentProvider(FakeMediaStore::class.java).create(MediaStore.AUTHORITY).get()
    }
}
