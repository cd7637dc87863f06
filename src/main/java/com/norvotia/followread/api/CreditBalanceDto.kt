/*
 * Credit balance response; when the balance field is absent it reads as 0.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class CreditBalanceDto(
    @SerializedName("balance") val balance: Int = 0
)
