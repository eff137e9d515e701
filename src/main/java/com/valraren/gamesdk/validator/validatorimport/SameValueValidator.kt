package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import android.widget.TextView
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.splay.R

/**
 * Fails when the value differs from the text of another field (a password confirmation).
 */
class SameValueValidator(context: Context, private val other: TextView) : AbstractValidator(context) {

    init {
        mErrorMessage = context.getString(R.string.validator_password_confirm)
    }

    override fun isValid(value: String): Boolean {
        return value == other.text.toString()
    }
}
