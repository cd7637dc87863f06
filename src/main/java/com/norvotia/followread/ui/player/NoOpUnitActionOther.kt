package com.norvotia.followread.ui.player

/**
 * A second do-nothing Unit action object that behaves the same as its sibling.
 */
private object NoOpUnitActionOther : () -> Unit {
    override fun invoke() {
    }
}
