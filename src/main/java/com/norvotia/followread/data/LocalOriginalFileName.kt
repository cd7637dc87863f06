/*
 * Extension that returns the file's name property unchanged.
 */
package com.norvotia.followread.data

import java.io.File

internal fun File.name(): String = name
