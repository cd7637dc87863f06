/*
 * Holds a user's membership plan name, validity, duration type and import seconds, each nullable
 * and defaulting to null.
 */
package com.norvotia.followread.ui.membership

internal data class MembershipUserSnapshot(
    val planName: String? = null,
    val validUntil: String? = null,
    val durationType: String? = null,
    val baseImportSec: Int? = null,
    val addonImportSec: Int? = null,
    val creditImportSec: Int? = null,
    val totalImportSec: Int? = null,
)
