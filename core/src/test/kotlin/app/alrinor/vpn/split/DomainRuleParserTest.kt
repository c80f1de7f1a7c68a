/*
 * Fixes what DomainRuleParser accepts as a domain rule: free-form input is reduced to a lower-case
 * bare hostname, and anything that is not one becomes Invalid with a DomainRuleError reason.
 */
package app.alrinor.vpn.split

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DomainRuleParserTest {

    @Test
    fun `reduces what the user typed to the bare hostname`() {
        for (typed in listOf("Instagram.com", "https://user@www.instagram.com:443/p/abc?x#y", "*.instagram.com.", "  instagram.com:443 ")) {
            val host = if ("www." in typed) "www.instagram.com" else "instagram.com"
            assertEquals(DomainRuleResult.Ok(host), DomainRuleParser.parse(typed), typed)
        }
    }

    @Test
    fun `rejects what is not a routable domain, with the reason`() {
        // A single 64-character label is NOT_A_HOSTNAME, while 127 short labels plus com, 257
        // characters in all, is TOO_LONG.
        val cases = mapOf(
            "   " to DomainRuleError.EMPTY,
            "https://*." to DomainRuleError.EMPTY,
            "192.168.0.1" to DomainRuleError.IP_ADDRESS,
            "http://10.0.0.1:8080/x" to DomainRuleError.IP_ADDRESS,
            "[::1]:443" to DomainRuleError.IP_ADDRESS,
            "2001:db8::1" to DomainRuleError.IP_ADDRESS,
            "localhost" to DomainRuleError.NOT_A_HOSTNAME,
            "a..com" to DomainRuleError.NOT_A_HOSTNAME,
            "-a.com" to DomainRuleError.NOT_A_HOSTNAME,
            "a_b.com" to DomainRuleError.NOT_A_HOSTNAME,
            "${"a".repeat(64)}.com" to DomainRuleError.NOT_A_HOSTNAME,
            "${"a.".repeat(127)}com" to DomainRuleError.TOO_LONG,
        )
        cases.forEach { (typed, reason) -> assertEquals(DomainRuleResult.Invalid(reason), DomainRuleParser.parse(typed), typed) }
    }

    @Test
    fun `parseAll keeps valid hosts once, in input order`() {
        assertEquals(listOf("b.com", "a.com"), DomainRuleParser.parseAll(listOf("b.com", "bad", "https://A.com/", "b.com")).toList())
    }
}
