package com.peltalio.app

/** Signup flow step. */
enum class SignupStep { FORM, SMS_CODE, EMAIL_CODE, DONE }
