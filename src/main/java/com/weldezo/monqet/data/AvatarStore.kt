package com.weldezo.monqet.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-private profile avatar: keeps one bitmap on local storage, and also
 * mirrors it to the Supabase `avatars` bucket as `{userId}/avatar.jpg` when
 * signed in. It pulls the stored remote avatar down on demand if the local
 * file is missing and reuploads after a new image is picked.
 */
class AvatarStore(private val context: Context, private val client: SupabaseClient) {

    /**
     * Single fixed file: if it exists, syncFromRemote skips the download.
     */
    private val file = File(context.filesDir, "avatar.jpg")
    /**
     * The initial value decodes from disk while the store is being constructed.
     */
    private val _avatar = MutableStateFlow(loadLocal())
    val avatar: StateFlow<Bitmap?> = _avatar.asStateFlow()

    private fun loadLocal(): Bitmap? {
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.path)
    }

    /** Per-user remote object key; null when signed out (nothing to mirror). */
    private fun remotePath(): String? =
        client.auth.currentUserOrNull()?.id?.let { "$it/avatar.jpg" }

    /** Copies the picked image locally, then mirrors it to the cloud when signed in. */
    suspend fun save(uri: Uri): Unit = withContext(Dispatchers.IO) {
        // An unopenable URI or undecodable image returns early and leaves the file and flow
        // unchanged.
        val bitmap = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it) } ?: return@withContext
        val maxSide = 512f
        // The longer side becomes 512: 2048x1024 gives 0.25, so 512x256. Smaller images are never
        // enlarged.
        val scale = maxSide / max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        val bytes = ByteArrayOutputStream()
            .also { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            .toByteArray()
        // Disk and flow are updated before the upload, so a failed upload still shows the new
        // avatar.
        file.writeBytes(bytes)
        _avatar.value = scaled
        // Mirror to the cloud; a storage failure must not break the local save.
        try {
            // When signed out, the avatar stays local only.
            val path = remotePath() ?: return@withContext
            // Upsert replaces an existing remote avatar at the same key.
            client.storage.from("avatars").upload(path, bytes) { upsert = true }
        } catch (e: Exception) {
            Log.w("AvatarStore", "avatar upload failed", e)
        }
    }

    /**
     * If there's no local file yet, pull this user's remote avatar down to disk
     * and show it. No-op when signed out, when an avatar is already local, or
     * when nothing's stored.
     */
    suspend fun syncFromRemote() = withContext(Dispatchers.IO) {
        // The local copy wins; remote is fetched only when nothing is on disk.
        if (file.exists()) return@withContext
        try {
            val path = remotePath() ?: return@withContext
            val bytes = client.storage.from("avatars").downloadAuthenticated(path)
            file.writeBytes(bytes)
            _avatar.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            // No remote avatar yet (or offline): leave the local state untouched.
        }
    }
}
