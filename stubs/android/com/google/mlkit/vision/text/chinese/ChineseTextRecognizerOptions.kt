// STAND-IN for ML Kit's Chinese recogniser options (com.google.mlkit:text-recognition-chinese): see
// com/google/mlkit/vision/text/Text.kt. Like ML Kit's, the Chinese recogniser also reads Latin script:
// it hands on to tesseract with simplified-Chinese and English data.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguages: String get() = "chi_sim+eng"

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }
}
