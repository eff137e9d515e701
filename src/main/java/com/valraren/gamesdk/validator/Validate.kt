/*
 * Performs the same first-failure validation as the TextInputLayout variant, but on a plain
 * TextView, reporting problems through TextView.error.
 */
package com.valraren.gamesdk.validator

import android.widget.TextView
import com.valraren.gamesdk.validatorimport.AbstractValidate
import com.valraren.gamesdk.validatorimport.AbstractValidator
import com.valraren.gamesdk.validatorimport.ValidatorException

import java.util.ArrayList

class Validate(val source: TextView) : AbstractValidate() {
    private val mValidators = ArrayList<AbstractValidator>()

    fun addValidator(validator: AbstractValidator) {
        mValidators.add(validator)
    }

    /**
     * Validators run in insertion order; the first one that returns false or throws a
     * ValidatorException sets the error and ends the check with false.
     */
    override fun isValid(): Boolean {
        for (validator in mValidators) {
            try {
                if (!validator.isValid(source.text.toString())) {
                    source.error = validator.getMessage()
                    return false
                }
            } catch (e: ValidatorException) {
                e.printStackTrace()
                source.error = e.message
                return false
            }
        }
        // The error is cleared only when every validator passes; an empty validator list also
        // returns true.
        source.error = null
        return true
    }
}
