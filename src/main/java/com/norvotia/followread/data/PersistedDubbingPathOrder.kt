/*
 * Same numeric ordering by name minus .m4a; unparseable names count as 0.
 */
package com.norvotia.followread.data

import java.io.File

internal val persistedDubbingPathOrder: Comparator<File> = compareBy { it.name.removeSuffix(".m4a").toIntOrNull() ?: 0 }
