/*
 * Holds the switch-user dialog's Compose state; each property is observable, so writing it
 * recomposes whatever reads it.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanlavo.fastsale.data.model.UserForObjectDTO

class SwitchUserDialogState {
    var show by mutableStateOf(false)
    var step by mutableStateOf(SwitchUserStep.SELECT_USER)
    var list by mutableStateOf<List<UserForObjectDTO>>(emptyList())
    /**
     * Null until a user is chosen from list.
     */
    var selectedId by mutableStateOf<Int?>(null)
    var credential by mutableStateOf("")
    var loading by mutableStateOf(false)
    var applying by mutableStateOf(false)
    /**
     * Null means there is no error to show.
     */
    var error by mutableStateOf<String?>(null)
}
