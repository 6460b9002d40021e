package com.lanlavo.fiscal.daisy

/** Отказ или грешка, отчетени от ФУ (не от връзката). */
class DaisyFiscalException(message: String, cause: Throwable? = null) : Exception(message, cause)
