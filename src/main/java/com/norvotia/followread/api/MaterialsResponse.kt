/*
 * Pairs a list of Material items with a separate Int total.
 */
package com.norvotia.followread.api

import com.norvotia.followread.api.models.Material

data class MaterialsResponse(val items: List<Material>, val total: Int)
