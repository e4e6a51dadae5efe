package com.peltalio.app

/** Signup flow step. */
private enum class SignupStep { FORM, SMS_CODE, EMAIL_CODE, DONE }
