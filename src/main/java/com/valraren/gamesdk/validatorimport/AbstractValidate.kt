package com.valraren.gamesdk.validatorimport

/**
 * One field with its validators. isValid() runs them and shows the first error on the field.
 */
abstract class AbstractValidate {

    abstract fun isValid(): Boolean
}
