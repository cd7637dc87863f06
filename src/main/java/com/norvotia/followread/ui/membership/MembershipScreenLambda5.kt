package com.norvotia.followread.ui.membership

private class MembershipScreenLambda5(private val viewModel: MembershipViewModel) : () -> Unit {
    override fun invoke() {
        // Each invocation asks the view model to load its data again.
        viewModel.loadData()
    }
}
