/*
 * isPending becomes false once found is set, whether to true or false.
 */
package com.sollenia.quotes.ui.billing

/**
 * One restore under way. It is pending until found is set; a failed query also sets errorCode.
 */
class RestoreFlow {
    var found: Boolean? = null
    var errorCode: Int? = null

    val isPending: Boolean
        get() = found == null
}
