/*
 * Callable that asks the view model to reload the detail for one fixed content id.
 */
package com.norvotia.followread.ui.resources

/** 重新加载内容详情 */
internal class LoadDetailAction(
    private val viewModel: FeaturedViewModel,
    private val contentId: Long,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadDetail(contentId)
    }
}
