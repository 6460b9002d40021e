/*
 * The two switch-user dialog steps; the dialog state starts at SELECT_USER.
 */
package com.lanlavo.fastsale.ui.screens

enum class SwitchUserStep {
    SELECT_USER,
    ENTER_CREDENTIAL
}
