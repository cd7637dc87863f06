package com.norvotia.followread.ui.me

import com.norvotia.followread.api.models.User
import com.norvotia.followread.data.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the points balance on the IO dispatcher; a failed request counts as a zero balance.
private suspend fun loadMeTabRemoteData(
    studyRepo: StudyRepository,
    isLoggedIn: Boolean
): MePointsState = withContext(Dispatchers.IO) {
    if (!isLoggedIn) return@withContext MePointsState()
    val balance = studyRepo.getPointsBalance().getOrNull()?.balance ?: 0
    MePointsState(balance, false)
}

private fun membershipDurationTypeLabel(type: String?): String? {
    if (type.isNullOrBlank()) return null
    // Case, outer spaces and hyphens are ignored, so " Half-Year " matches "half_year". Unknown
    // values give null so the caller falls back.
    return when (type.trim().lowercase().replace('-', '_')) {
        "year", "yearly", "annual" -> "年卡"
        "halfyear", "half_year", "six_months" -> "半年卡"
        "season", "quarter" -> "季卡"
        "month", "monthly", "m" -> "月卡"
        "week", "weekly", "w" -> "周卡"
        else -> null
    }
}

private fun isGenericMembershipPlanName(name: String): Boolean {
    val n = name.trim()
    if (n.isEmpty()) return true
    return n == "会员" ||
        n.equals("会员用户", ignoreCase = true) ||
        n.equals("vip", ignoreCase = true) ||
        n.equals("member", ignoreCase = true)
}

private fun User.memberBannerTitle(): String {
    // A recognised duration outranks the plan name, e.g. "Yearly" yields "年卡会员".
    membershipDurationTypeLabel(membershipDurationType)?.let { return it + "会员" }
    val planName = membershipPlanName?.trim()
    // Blank or generic names such as "VIP" fall through to the default title.
    if (!planName.isNullOrBlank() && !isGenericMembershipPlanName(planName)) return planName
    return "会员用户"
}
