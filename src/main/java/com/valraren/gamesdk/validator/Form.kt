package com.valraren.gamesdk.validator

import com.valraren.gamesdk.validatorimport.AbstractValidate

import java.util.ArrayList

/**
 * The fields of one screen. validate() checks every field, so each one shows its own error, and is
 * true only when all of them pass.
 */
class Form {
    private val mValidates = ArrayList<AbstractValidate>()

    fun addValidates(validate: AbstractValidate) {
        mValidates.add(validate)
    }

    fun validate(): Boolean {
        var result = true
        for (validate in mValidates) {
            if (!validate.isValid()) {
                result = false
            }
        }
        return result
    }
}
