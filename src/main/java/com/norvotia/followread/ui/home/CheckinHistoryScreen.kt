/*
 * Shows a monthly check-in calendar with total and consecutive check-in day counts, which it
 * fetches one month at a time from StudyRepository. The screen holds two pieces of state: the UI
 * state last written by loadMonth, whose month is what the header and grid display, and the month
 * the arrows ask for. Arrow clicks only change the requested month. A LaunchedEffect sees that it
 * differs from the shown month and calls loadMonth, which fills the state on success or failure.
 * CalendarGrid then lays that month out as Monday-first weeks, highlighting checked dates and
 * today.
 */
package com.norvotia.followread.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.ui.theme.AppVisualTokens
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
fun CheckinHistoryScreen(
    studyRepo: StudyRepository,
    onBack: () -> Unit,
) {
    // Holds everything rendered below and is written only by loadMonth. Its month field changes
    // only when a load ends, so the header keeps showing the old month while the next one loads.
    val state = remember { mutableStateOf(CheckinHistoryUiState()) }
    // Target month for the arrows. It starts at the current month, but the first effect overwrites
    // it with the state's month before loading, so the two agree once that effect has run.
    val requestedMonth = remember { mutableStateOf(YearMonth.now()) }
    // Remembered so it is built once; it turns a YearMonth into the year-month text the repository
    // takes, for example March becomes the four-digit year followed by -03.
    val yyyyMm = remember { DateTimeFormatter.ofPattern("yyyy-MM") }

    // Runs once when the screen enters composition and loads whichever month the initial state
    // holds.
    LaunchedEffect(Unit) {
        requestedMonth.value = state.value.month
        loadMonth(studyRepo, yyyyMm, state, state.value.month)
    }

    // Keyed on the requested and shown months, so each arrow click restarts this effect and cancels
    // any load still in flight, and a load that finishes on another month triggers a new check.
    // Clicking again during a load yields the same key, so nothing restarts.
    LaunchedEffect(requestedMonth.value, state.value.month) {
        // Equal months mean the shown data already matches what was asked for, including right
        // after a load finishes for the requested month, so no request is made.
        if (requestedMonth.value != state.value.month) {
            loadMonth(studyRepo, yyyyMm, state, requestedMonth.value)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppVisualTokens.pageBackground)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回")
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = "打卡记录",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(12.dp))
        // Summary card. A failed load leaves both counts unchanged, so after a failure they still
        // belong to an earlier month.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppVisualTokens.cardRadius),
            color = AppVisualTokens.cardBackground,
            border = BorderStroke(1.dp, AppVisualTokens.border),
            shadowElevation = AppVisualTokens.cardShadowElevation,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.value.totalDays.toString(), style = MaterialTheme.typography.headlineSmall)
                    Text("累计打卡(天)", style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.value.continuousDays.toString(), style = MaterialTheme.typography.headlineSmall)
                    Text("连续打卡(天)", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.ChevronLeft,
                contentDescription = "上个月",
                modifier = Modifier.clickable {
                    // Steps back from the shown month, not from the requested one, so the request
                    // is always exactly one month away from what is on screen.
                    requestedMonth.value = state.value.month.minusMonths(1)
                },
            )
            // Month name first, then the year; the text follows state.month, which is the last
            // month whose load finished.
            Text(
                text = "${state.value.month.monthValue.toChineseMonth()} ${state.value.month.year}",
                style = MaterialTheme.typography.titleMedium,
            )
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = "下个月",
                modifier = Modifier.clickable {
                    requestedMonth.value = state.value.month.plusMonths(1)
                },
            )
        }

        Spacer(Modifier.height(10.dp))
        // Monday-first order, matching the blank-cell count computed in CalendarGrid. Each label
        // is 40dp wide like the grid cells, so the columns line up.
        val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            weekdays.forEach { d ->
                Text(
                    text = d,
                    modifier = Modifier.width(40.dp),
                    color = AppVisualTokens.caption,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // The spinner replaces the grid while a load runs, at a fixed height so the page does not
        // collapse.
        if (state.value.loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            CalendarGrid(
                month = state.value.month,
                checkedDates = state.value.checkedDates,
            )
        }

        // Error from the last failed load. loadMonth clears it at the start of every load, so it
        // disappears as soon as another month is requested.
        state.value.error?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Fetches one month and writes the result into state. It sets loading and clears the old error
 * first, so the UI switches to the spinner straight away. Both outcomes move state.month to the
 * requested month and clear loading, which settles the second effect: its key changes, the months
 * now match and no further load starts.
 */
private suspend fun loadMonth(
    repository: StudyRepository,
    formatter: DateTimeFormatter,
    state: MutableState<CheckinHistoryUiState>,
    month: YearMonth,
) {
    state.value = state.value.copy(loading = true, error = null)
    val monthText = month.format(formatter)
    // Each entry of checkedDates is parsed as an ISO date. Entries that fail to parse are dropped
    // instead of failing the whole load, and toSet removes duplicates.
    repository.getPointsCheckinHistory(monthText)
        .onSuccess { response ->
            state.value = state.value.copy(
                month = month,
                loading = false,
                totalDays = response.totalCheckinDays,
                continuousDays = response.continuousDays,
                checkedDates = response.checkedDates.mapNotNull { day ->
                    runCatching { LocalDate.parse(day) }.getOrNull()
                }.toSet(),
            )
        }
        .onFailure { th ->
            state.value = state.value.copy(
                month = month,
                loading = false,
                error = th.message ?: "加载失败",
            )
        }
}

/**
 * Draws one month as rows of seven 40dp cells. Blank padding sits before the 1st and after the
 * last day.
 */
@Composable
private fun CalendarGrid(
    month: YearMonth,
    checkedDates: Set<LocalDate>,
) {
    // Read on each composition, so the today marker follows the device clock and time zone.
    val today = LocalDate.now()
    val firstDay = month.atDay(1)
    val daysInMonth = month.lengthOfMonth()
    // Number of blank cells before the 1st, with weeks starting on Monday
    val firstWeekDayIndex = (firstDay.dayOfWeek.value - DayOfWeek.MONDAY.value + 7) % 7

    // Leading blanks, then every day, then trailing blanks up to a multiple of seven. For example,
    // a 31-day month whose 1st is a Sunday gets (7 - 1 + 7) % 7 = 6 blanks, which makes 37 cells
    // padded to 42, so six rows. A 28-day month starting on Monday needs no blanks and gives
    // exactly four rows.
    val cells = buildList<LocalDate?> {
        repeat(firstWeekDayIndex) { add(null) }
        for (day in 1..daysInMonth) add(month.atDay(day))
        while (size % 7 != 0) add(null)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(7) yields only full weeks because the list was padded to a multiple of seven.
        cells.chunked(7).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                week.forEach { date ->
                    Box(
                        modifier = Modifier.width(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (date == null) {
                            // Padding cell: the surrounding 40dp box still takes up its slot, so
                            // later days stay under the right weekday.
                            Text("")
                        } else {
                            // Only this month's dates appear as cells, so checked dates from other
                            // months in the set are never shown.
                            val isCheckedDate = checkedDates.contains(date)
                            val isToday = date == today
                            // Today's outer box is 2dp larger than the others, while the inner
                            // circle stays 34dp in both branches.
                            Box(
                                modifier = Modifier.size(if (isToday) 36.dp else 34.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Today shows the word 今天 instead of its number. When checked it
                                // is a solid primary circle with onPrimary text; otherwise it is
                                // primary text on the plain background.
                                if (isToday) {
                                    Box(
                                        modifier = Modifier
                                            .size(34.dp)
                                            .background(
                                                color = if (isCheckedDate) AppVisualTokens.primary else MaterialTheme.colorScheme.background,
                                                shape = CircleShape,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = "今天",
                                            color = if (isCheckedDate) MaterialTheme.colorScheme.onPrimary else AppVisualTokens.primary,
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                } else {
                                    // Other checked days get a faint primary circle at 22% alpha
                                    // with bold primary text. Unchecked days use the plain
                                    // background and normal weight.
                                    Box(
                                        modifier = Modifier
                                            .size(34.dp)
                                            .background(
                                                color = if (isCheckedDate) AppVisualTokens.primary.copy(alpha = 0.22f) else MaterialTheme.colorScheme.background,
                                                shape = CircleShape,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = date.dayOfMonth.toString(),
                                            color = if (isCheckedDate) AppVisualTokens.primary else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = if (isCheckedDate) FontWeight.SemiBold else FontWeight.Normal,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Names month numbers 1 to 12 in Chinese, and any other number falls back to the number followed
 * by 月. YearMonth.monthValue is always 1 to 12, so the screen header never reaches the fallback.
 */
private fun Int.toChineseMonth(): String = when (this) {
    1 -> "一月"; 2 -> "二月"; 3 -> "三月"; 4 -> "四月"; 5 -> "五月"; 6 -> "六月"
    7 -> "七月"; 8 -> "八月"; 9 -> "九月"; 10 -> "十月"; 11 -> "十一月"; 12 -> "十二月"
    else -> "${this}月"
}
