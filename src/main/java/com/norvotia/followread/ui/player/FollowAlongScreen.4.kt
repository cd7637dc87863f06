package com.norvotia.followread.ui.player

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvotia.followread.audio.AlignedRecordingResult
import com.norvotia.followread.audio.WaveformPeakResult
import com.norvotia.followread.ui.cast.CastConnectOrchestrator
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

private suspend fun hasReachableTvReceiverInFollowAlong(context: Context, port: Int): Boolean {
    val appContext = context.applicationContext
    // The wake scan reports success as soon as at least one receiver answers.
    return CastConnectOrchestrator(appContext).hasReachableReceiver(
        port = port,
        hasSavedReachableReceiver = ::hasReachableReceiverForCast,
        onWakeScan = { wakePort -> scanTvReceiversInFollowAlong(appContext, wakePort).isNotEmpty() },
    )
}

private suspend fun scanTvReceiversInFollowAlong(context: Context, port: Int): List<String> = withContext(Dispatchers.IO) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val ipInt = wifiManager?.connectionInfo?.ipAddress ?: 0
    // An address of 0 means no Wi-Fi IPv4 address, so there is nothing to scan.
    if (ipInt == 0) return@withContext emptyList()

    val ip = Formatter.formatIpAddress(ipInt)
    val parts = ip.split(".")
    if (parts.size != 4) return@withContext emptyList()

    val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
    val scanStartMs = SystemClock.elapsedRealtime()
    // 48 permits are shared by all scan tasks.
    val concurrentLimit = Semaphore(48)
    // coroutineScope returns only after every scan task finishes, and null results are dropped.
    val found = coroutineScope { scanTasks(prefix, concurrentLimit, port) }
        .awaitAll()
        .filterNotNull()
    Log.i(
        "TvCastScan",
        "followAlong precheck scan done: found=${found.size}, spentMs=${SystemClock.elapsedRealtime() - scanStartMs}"
    )
    found
}

private fun probeTvHealthInFollowAlong(ip: String, port: Int): Boolean {
    return try {
        val url = URL("http://$ip:$port/health")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Short timeouts keep an unanswered host from stalling the scan.
            connectTimeout = 280
            readTimeout = 280
            requestMethod = "GET"
            // A redirect is not followed, so a 3xx response counts as unreachable.
            instanceFollowRedirects = false
        }
        val code = conn.responseCode
        conn.disconnect()
        // Only a 2xx response counts as healthy, and any exception such as a timeout or refusal
        // gives false.
        code in 200..299
    } catch (_: Exception) {
        false
    }
}

/**
 * 对齐后的录音波形展示：
 * - 录音中：红色实时波形
 * - 录音完成：已裁剪的录音波形 + 进度条
 */
@Composable
private fun RecordingComparisonView(
    isRecording: Boolean,
    liveAmplitudes: List<Int>,
    alignedRecording: AlignedRecordingResult?,
    rawRecording: WaveformPeakResult?,
    originalSegmentDurationSec: Double? = null,
    playbackPositionSec: Double = 0.0,
    modifier: Modifier = Modifier
) {
    val recordColor = MaterialTheme.colorScheme.error
    Surface(
        modifier = modifier,
        color = Color.Transparent
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 6.dp)
        ) {
            // When not recording and there is no usable waveform, nothing is drawn.
            when {
                isRecording -> {
                    // 录音中：红色实时波形
                    LiveRecordingWaveform(
                        amplitudes = liveAmplitudes,
                        color = recordColor
                    )

                    // 录音中中央标记
                    if (liveAmplitudes.isEmpty()) {
                        // The placeholder shows only until the first amplitude arrives.
                        Text(
                            text = "正在录音...",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                alignedRecording != null || (rawRecording != null && rawRecording.peaks.isNotEmpty()) -> {
                    // 录音完成：已裁剪的录音波形（无对齐结果时用原始波形）
                    val peaks = alignedRecording?.trimmedPeaks ?: rawRecording!!.peaks
                    val duration = alignedRecording?.effectiveDurationSec ?: rawRecording!!.durationSec
                    // The raw waveform is untrimmed, so it starts at zero.
                    val trimStart = alignedRecording?.trimStartSec ?: 0.0
                    ExistingRecordingWaveform(
                        peaks = peaks,
                        durationSec = duration,
                        originalDurationSec = originalSegmentDurationSec,
                        trimStartSec = trimStart,
                        playbackPositionSec = playbackPositionSec,
                        color = recordColor
                    )
                }
            }
        }
    }
}
