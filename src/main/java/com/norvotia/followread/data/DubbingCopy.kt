/*
 * Copies dubbing audio files into a per-material folder by way of a uniquely named staging folder,
 * then empties the target and copies the staged files in numeric order, renumbered from 0; any
 * exception becomes a failed Result.
 */
package com.norvotia.followread.data

import java.io.File
import kotlin.io.copyTo

internal fun MediaCacheRepository.copyDubbingSources(
    sourcePaths: List<String>,
    materialPublicId: String
): Result<Unit> {
    // An empty list succeeds without touching the target folder, so files already there stay.
    if (sourcePaths.isEmpty()) return Result.success(Unit)

    return runCatching {
        val targetDir = File(dubbingDir, materialPublicId).apply { mkdirs() }
        val tempDir = File(context.cacheDir, "dubbing_staging").apply { mkdirs() }
        val staging = File(tempDir, "${materialPublicId}_${System.nanoTime()}").apply { mkdirs() }

        try {
            sourcePaths.forEachIndexed { index, path ->
                val source = File(path)
                // A missing source throws here, and runCatching turns that into a failure before
                // the target folder is cleared.
                require(source.exists()) { "Missing dubbing source: $path" }
                source.inputStream().use { input ->
                    File(staging, "$index.m4a").outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }

            targetDir.listFiles()?.forEach(File::delete)
            // Sorting numerically keeps 10.m4a after 2.m4a, which plain name order would not.
            staging.listFiles { _, name -> name.matches(Regex("""^\d+\.m4a$""")) }
                .orEmpty()
                .sortedWith(persistDubbingOrder)
                .forEachIndexed { index, file ->
                    file.inputStream().use { input ->
                        File(targetDir, "$index.m4a").outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
        } finally {
            staging.deleteRecursively()
        }
    }
}
