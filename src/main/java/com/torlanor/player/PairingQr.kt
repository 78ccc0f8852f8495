/*
 * Renders a string as a QR code. matrix encodes it with ZXing as UTF-8, at error-correction level
 * M with a four-module quiet zone, into a square BitMatrix, and bitmap turns that matrix into an
 * opaque black-on-white ARGB bitmap.
 */
package com.torlanor.player

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object PairingQr {
    fun matrix(value: String, size: Int = 400): BitMatrix {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 4
        )
        return QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
    }

    fun bitmap(value: String): Bitmap {
        val matrix = matrix(value)
        // Pixels are row-major, with x = i % width and y = i / width, so for width 400 index 401
        // is (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
