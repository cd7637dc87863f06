package com.norvotia.followread.ui.resources
