/*
 * Checks that ManagerQrParser.parse accepts a URL, a host:port pair with surrounding spaces, a
 * bare host, and JSON with manager_ip/manager_port or ip keys, and returns null for anything
 * unusable. When no port is given, it defaults to 18701.
 */
package com.lanlavo.fastsale.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ManagerQrParserTest {

    @Test
    fun addressFormsGiveHostAndPort() {
        assertEquals(ManagerQrParser.Result("10.0.0.5", "18701"), ManagerQrParser.parse("http://10.0.0.5:18701/api"))
        assertEquals(ManagerQrParser.Result("manager.local", "8080"), ManagerQrParser.parse(" manager.local:8080 "))
        assertEquals(ManagerQrParser.Result("10.0.0.5", "18701"), ManagerQrParser.parse("10.0.0.5"))
        assertEquals(
            ManagerQrParser.Result("10.0.0.7", "9000"),
            ManagerQrParser.parse("""{"manager_ip":"10.0.0.7","manager_port":9000}""")
        )
        // The 18701 default applies to JSON codes as well as plain ones.
        assertEquals(ManagerQrParser.Result("10.0.0.8", "18701"), ManagerQrParser.parse("""{"ip":"10.0.0.8"}"""))
    }

    @Test
    fun unusableCodesGiveNull() {
        listOf(
            null, "", "   ", "http://", "10.0.0.5:0", "10.0.0.5:70000", "10.0.0.5:abc",
            "some text with spaces", """{"port":18701}""", "{not json",
        ).forEach { assertNull("'$it'", ManagerQrParser.parse(it)) }
    }
}
