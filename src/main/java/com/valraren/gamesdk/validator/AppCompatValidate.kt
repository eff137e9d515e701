/*
 * Runs validators, in the order they were added, against the text in a TextInputLayout's edit
 * field. It stops at the first failure and shows that message as the layout's error. When all
 * validators pass, it clears and disables the error.
 */
package com.valraren.gamesdk.validator

import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

import java.util.ArrayList

class AppCompatValidate(val source: TextInputLayout) : AbstractValidate() {
    private val mValidators = ArrayList<AbstractValidator>()

    fun addValidator(validator: AbstractValidator) {
        mValidators.add(validator)
    }

    override fun isValid(): Boolean {
        for (validator in mValidators) {
            try {
                // editText!! throws if the layout has no edit field, and that exception is not a
                // ValidatorException, so it escapes this catch.
                if (!validator.isValid(source.editText!!.text.toString())) {
                    source.isErrorEnabled = true
                    source.error = validator.getMessage()
                    return false
                }
            } catch (e: ValidatorException) {
                e.printStackTrace()
                // This branch sets the error message without setting isErrorEnabled, unlike the
                // failing-validator branch.
                source.error = e.message
                return false
            }
        }
        // With no validators added, the loop is skipped and the field counts as valid.
        source.error = null
        source.isErrorEnabled = false
        return true
    }
}
