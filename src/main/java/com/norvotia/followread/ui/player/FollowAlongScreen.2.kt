package com.norvotia.followread.ui.player

import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norvotia.followread.audio.WaveformPeakResult

// Small helpers that read and write the Compose state holders used by the follow-along screen.

private fun readBoolean4(state: MutableState<Boolean>): Boolean {
    // Reading value inside composition or a snapshot observer registers a dependency, so that
    // scope recomposes when this holder changes.
    return state.value
}

private fun writeBoolean5(state: MutableState<Boolean>, value: Boolean) {
    // Writing value invalidates the scopes that read this holder and schedules their
    // recomposition. Avoid writing it during composition.
    state.value = value
}

private fun readCoachLayoutRects7(state: MutableState<FollowAlongCoachLayoutRects>): FollowAlongCoachLayoutRects {
    return state.value
}

private fun readCoachStepKeys10(state: MutableState<List<FollowAlongCoachStepKey>>): List<FollowAlongCoachStepKey> {
    return state.value
}

/**
 * intValue reads the primitive Int, which avoids boxing an Int the way the generic value property
 * of State<Int> would.
 */
private fun readInt13(state: MutableIntState): Int {
    return state.intValue
}

internal fun readBoolean16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBoolean22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean25(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUriMap34(state: MutableState<Map<Long, Uri>>): Map<Long, Uri> {
    return state.value
}

/**
 * Null is returned as stored, so callers must handle three outcomes (true, false and unset), not
 * two.
 */
private fun readBoolean37(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

internal fun readBoolean42(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean45(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString48(state: MutableState<String?>): String? {
    return state.value
}

private fun readLong51(state: MutableState<Long?>): Long? {
    return state.value
}

/**
 * The recorder stays owned by the state holder. This helper only reads it and never stops, resets
 * or releases it.
 */
private fun readRecorder54(state: MutableState<MediaRecorder?>): MediaRecorder? {
    return state.value
}

private fun readBoolean58(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong61(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readLong64(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readPeaks67(state: MutableState<WaveformPeakResult?>): WaveformPeakResult? {
    return state.value
}

private fun readPeaks70(state: MutableState<WaveformPeakResult?>): WaveformPeakResult? {
    return state.value
}

private fun readInt74(state: MutableIntState): Int {
    return state.intValue
}

private fun readDouble77(state: MutableState<Double>): Double {
    return state.value
}

private fun writeDouble78(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readDouble80(state: MutableState<Double>): Double {
    return state.value
}

private fun writeDouble81(state: MutableState<Double>, value: Double) {
    state.value = value
}

private fun readBoolean83(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBoolean84(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null passes through unchanged, so callers must not treat it as zero.
 */
internal fun readFloat86(state: MutableState<Float?>): Float? {
    return state.value
}
