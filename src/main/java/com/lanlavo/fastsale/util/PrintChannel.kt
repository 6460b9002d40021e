package com.lanlavo.fastsale.util

/** Къде се печата документ: нефискален (термален) принтер или фискално устройство. */
enum class PrintChannel {
    THERMAL,
    FISCAL,
}
