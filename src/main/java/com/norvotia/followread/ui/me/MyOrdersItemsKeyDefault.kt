package com.norvotia.followread.ui.me

// Default content type for the orders list items: no content type.
val MyOrdersItemsKeyDefault: (Any?) -> Any? = { null }
