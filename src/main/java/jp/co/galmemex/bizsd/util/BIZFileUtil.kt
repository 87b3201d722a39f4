package jp.co.galmemex.bizsd.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract

import java.io.File
import java.io.IOException

/**
 * File access in shared storage. From Android 11 a directory there is listed and read through a
 * document tree the user granted (ACTION_OPEN_DOCUMENT_TREE); paths and tree URIs are mapped
 * through the external storage provider's document ids ("primary:Download/a" for
 * <storage>/Download/a).
 */
object BIZFileUtil {

    internal const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    private const val PRIMARY_VOLUME = "primary"

    private val storageRoot: String
        get() = Environment.getExternalStorageDirectory().absolutePath

    /**
     * The provider's document id for [path], or null when the path is outside shared storage.
     */
    internal fun getDocumentIdFromPath(path: String): String? {
        val root = storageRoot
        return when {
            path == root -> "$PRIMARY_VOLUME:"
            path.startsWith("$root/") -> "$PRIMARY_VOLUME:" + path.substring(root.length + 1)
            else -> null
        }
    }

    private fun getPathFromDocumentId(docId: String): String? {
        val i = docId.indexOf(':')
        if (i < 0) return null
        val volume = docId.substring(0, i)
        val relative = docId.substring(i + 1)
        val base = if (volume == PRIMARY_VOLUME) storageRoot else "/storage/$volume"
        return if (relative.isEmpty()) base else "$base/$relative"
    }

    /**
     * The granted tree URIs with the path of their root directory.
     */
    private fun permittedTrees(context: Context): List<Pair<Uri, String>> =
        context.contentResolver.persistedUriPermissions.filter { it.isReadPermission }.mapNotNull {
            val uri = it.uri
            if (uri.authority != EXTERNAL_STORAGE_AUTHORITY || !DocumentsContract.isTreeUri(uri)) {
                null
            } else {
                getPathFromDocumentId(DocumentsContract.getTreeDocumentId(uri))?.let { path -> uri to path }
            }
        }

    /**
     * 1 when a granted tree holds [dir] (with [includeParents] false: a granted tree is rooted at
     * [dir] itself), 0 when [dir] is in shared storage and no granted tree holds it, -1 when no
     * document permission is needed (before Android 11, or outside shared storage).
     */
    @JvmStatic
    @JvmOverloads
    fun isDirectoryPermitted(dir: File, context: Context, includeParents: Boolean = true): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return -1
        val path = dir.absolutePath
        if (getDocumentIdFromPath(path) == null) return -1
        return if (permittedTrees(context).any { (_, root) ->
                root == path || (includeParents && path.startsWith("$root/"))
            }) 1 else 0
    }

    /**
     * The granted tree URI whose root is the directory at [path].
     */
    @JvmStatic
    fun getTreeUriFromPath(path: String, context: Context): Uri? =
        permittedTrees(context).firstOrNull { it.second == path }?.first

    @JvmStatic
    fun getDocumentRootPathFromTreeUri(uri: Uri, context: Context): String? =
        getPathFromDocumentId(DocumentsContract.getTreeDocumentId(uri))

    /**
     * The path of a document URI inside a granted tree, e.g. one that DocumentFile.listFiles gives.
     */
    @JvmStatic
    fun getFullPathFromTreeUri(uri: Uri, context: Context): String? =
        getPathFromDocumentId(DocumentsContract.getDocumentId(uri))

    /**
     * A document URI for the file at [path], opened through the granted tree that holds it; null
     * when no granted tree holds it.
     */
    @JvmStatic
    fun getPermittedTreeUriFromPath(path: String, context: Context): Uri? {
        val docId = getDocumentIdFromPath(path) ?: return null
        val tree = permittedTrees(context).firstOrNull { (_, root) ->
            path == root || path.startsWith("$root/")
        } ?: return null
        return DocumentsContract.buildDocumentUriUsingTree(tree.first, docId)
    }

    /**
     * The whole content of [file]: read directly, else through [uri], else through the granted
     * tree that holds it. Null when it can't be read.
     */
    @JvmStatic
    fun getFileData(file: File, context: Context, uri: Uri?): ByteArray? {
        try {
            if (file.canRead()) return file.readBytes()
        } catch (e: IOException) {
            // read through the document provider below
        }
        val source = uri ?: getPermittedTreeUriFromPath(file.absolutePath, context) ?: return null
        return try {
            context.contentResolver.openInputStream(source)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }
}
