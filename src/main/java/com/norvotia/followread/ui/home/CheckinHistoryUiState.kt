/*
 * Check-in history state for one month: day counts, checked dates and a nullable error, defaulting
 * to the current month.
 */
package com.norvotia.followread.ui.home

import java.time.LocalDate
import java.time.YearMonth

internal data class CheckinHistoryUiState(
    val month: YearMonth = YearMonth.now(),
    val loading: Boolean = false,
    val totalDays: Int = 0,
    val continuousDays: Int = 0,
    val checkedDates: Set<LocalDate> = emptySet(),
    val error: String? = null,
)
