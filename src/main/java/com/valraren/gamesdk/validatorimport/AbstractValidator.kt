package com.valraren.gamesdk.validatorimport

import android.content.Context

/**
 * One rule for one field value. getMessage() is the error text the field shows when the rule fails.
 */
abstract class AbstractValidator(protected val mContext: Context) {

    protected var mErrorMessage: String = ""

    @Throws(ValidatorException::class)
    abstract fun isValid(value: String): Boolean

    fun getMessage(): String {
        return mErrorMessage
    }
}
