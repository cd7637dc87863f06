// STAND-IN for ML Kit's Latin-script recogniser options (com.google.mlkit:text-recognition): see
// com/google/mlkit/vision/text/Text.kt. The Latin recogniser hands on to tesseract with English data.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguages: String get() = "eng"

    class Builder {
        fun build(): TextRecognizerOptions = TextRecognizerOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_OPTIONS: TextRecognizerOptions = TextRecognizerOptions()
    }
}
