package com.lanlavo.fiscal.transport

import java.io.Closeable

/** Байтов канал до фискалното устройство (LAN, Bluetooth SPP или FastBridge). */
interface FiscalTransport : Closeable {
    fun write(bytes: ByteArray)

    /** The next byte, or -1 when none came within [timeoutMs]. A closed link throws IOException. */
    fun read(timeoutMs: Int): Int

    /** Drops bytes received and not read yet, e.g. a late answer to an earlier command. */
    fun clearInput()
}
