/*
 * Passes the input audio path and outputFile's absolute path to MediaProcessHelper.processToWav
 * and returns its success flag.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.upload.MediaProcessHelper
import java.io.File

internal suspend fun convertToWav(inputPath: String, outputFile: File): Boolean = MediaProcessHelper.processToWav(inputPath, outputFile.absolutePath)
