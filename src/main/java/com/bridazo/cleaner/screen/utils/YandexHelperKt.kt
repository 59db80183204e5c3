/*
 * Package-level string constants, exposed to Kotlin as top-level INTERSTITIAL and REWARD values.
 */
package com.bridazo.cleaner.screen.utils

val INTERSTITIAL = "interstitial"

val REWARD = "reward"
