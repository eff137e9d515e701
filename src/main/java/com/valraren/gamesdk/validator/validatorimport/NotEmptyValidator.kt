/*
 * Rejects an empty value. Its error text is the validator_empty string resource.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import android.text.TextUtils
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/**
 * Fails on an empty value.
 */
class NotEmptyValidator(context: Context) : AbstractValidator(context) {

    init {
        // Set at construction, so getMessage() already has the text before any check runs.
        mErrorMessage = context.getString(R.string.validator_empty)
    }

    override fun isValid(value: String): Boolean {
        // Only null or "" fail here. A value such as " " counts as filled in and passes.
        return !TextUtils.isEmpty(value)
    }
}
