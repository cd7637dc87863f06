package com.norvotia.followread.ui.membership
