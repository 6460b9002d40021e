package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/** Отговор при издаване на кредитно известие: номерът, даден от Мениджъра. */
data class CreateCreditNoteResponseDTO(
    @SerializedName("credit_note_number") val creditNoteNumber: String? = null
)
