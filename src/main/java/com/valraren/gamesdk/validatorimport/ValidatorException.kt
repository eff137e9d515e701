package com.valraren.gamesdk.validatorimport

/**
 * Thrown by a validator that cannot check its value; the validate that runs it shows the message as
 * the field error.
 */
class ValidatorException(message: String?) : Exception(message)
