// STAND-IN for ML Kit's InputImage (com.google.mlkit:vision-common), whose recogniser is native code that
// cannot load on the JVM. Holds only what the app calls (fromBitmap with a rotation); the text-recognition
// stand-in hands the upright pixels on to Debian's `tesseract`.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmapInternal.width
    val height: Int get() = bitmapInternal.height

    /** The image turned upright by [rotationDegrees]; recognised boxes are in this image's pixels. */
    fun uprightBitmap(): Bitmap =
        if (rotationDegrees % 360 == 0) bitmapInternal
        else Bitmap.createBitmap(bitmapInternal, 0, 0, width, height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "Invalid rotation. Only 0, 90, 180 or 270 is supported." }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
