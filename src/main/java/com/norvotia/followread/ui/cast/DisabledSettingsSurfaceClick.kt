/*
 * Does nothing; serves as onClick for the settings surface's disabled clickable.
 */
package com.norvotia.followread.ui.cast

internal object DisabledSettingsSurfaceClick : Function0<Unit> {
    override fun invoke() {} // 占位
}
