package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validatorimport.AbstractValidator

/**
 * Fails when the whole value does not match the pattern; messageId is the error shown.
 */
class RegexValidator(context: Context, private val pattern: String, messageId: Int) : AbstractValidator(context) {

    init {
        mErrorMessage = context.getString(messageId)
    }

    override fun isValid(value: String): Boolean {
        return Regex(pattern).matches(value)
    }
}
