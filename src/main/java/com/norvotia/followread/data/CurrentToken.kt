package com.norvotia.followread.data

/**
 * Holds the current access token.
 */
object CurrentToken {
    /**
     * Volatile so a token set on one thread is seen by readers on others.
     */
    @Volatile
    var accessToken: String? = null
}
