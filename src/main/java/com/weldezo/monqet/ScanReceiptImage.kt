/*
 * Loads a receipt image from a content URI, downscales it if it is large, encodes it as JPEG at
 * quality 92 and passes the bytes to the model's scanReceipt.
 */
package com.weldezo.monqet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream

suspend fun scanReceiptImage(
    resolver: android.content.ContentResolver,
    uri: Uri,
    model: MonqetViewModel,
) {

    // An exception, a missing stream or an undecodable image all reach the run block, which logs
    // and returns without scanning.
    val bitmap = try {
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.e("ReceiptScan", "failed to open/decode uri", e)
        null
    } ?: run {
        Log.e("ReceiptScan", "decoded bitmap is null for uri=$uri")
        return
    }

    // Downscale so the long edge is at most 2000px
    val maxDim = 2000
    // For example, 4000x3000 gives 0.5, so the copy is 2000x1500; images within 2000px get a scale
    // of 1 or more and are used as they are.
    val bmpScale = maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)
    val scaled = if (bmpScale < 1f) {
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * bmpScale).toInt(),
            (bitmap.height * bmpScale).toInt(),
            true
        )
    } else bitmap

    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 92, out)

    model.scanReceipt(out.toByteArray())
}
