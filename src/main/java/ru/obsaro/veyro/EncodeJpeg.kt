/*
 * Compresses a bitmap to JPEG at quality 80 into an in-memory byte array.
 */
package ru.obsaro.veyro

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal fun encodeJpeg(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
