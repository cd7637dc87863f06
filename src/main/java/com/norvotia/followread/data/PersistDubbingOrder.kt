/*
 * Orders files numerically by name minus .m4a; non-numeric names sort as 0.
 */
package com.norvotia.followread.data

import java.io.File

internal val persistDubbingOrder: Comparator<File> = compareBy { file ->
    file.name.removeSuffix(".m4a").toIntOrNull() ?: 0
}
