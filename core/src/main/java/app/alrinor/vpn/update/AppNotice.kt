package app.alrinor.vpn.update

/**
 * Informational app notice with optional RU/EN texts. When the text for the requested locale is
 * missing or blank, the other locale's text is used instead.
 */
data class AppNotice(
    val id: String,
    val titleRu: String?,
    val titleEn: String?,
    val bodyRu: String?,
    val bodyEn: String?,
    /** Optional URL the notice links to. */
    val linkUrl: String?,
) {
    /** Title for the given UI locale: own translation, else the other column, else null. */
    fun title(ru: Boolean): String? = pick(ru, titleRu, titleEn)

    /** Body for the given UI locale: own translation, else the other column, else null. */
    fun body(ru: Boolean): String? = pick(ru, bodyRu, bodyEn)

    private fun pick(ru: Boolean, ruText: String?, enText: String?): String? {
        val preferred = if (ru) ruText else enText
        val fallback = if (ru) enText else ruText
        // Blank counts as missing. With ru=true, titleRu=" " and titleEn="Hi" gives "Hi". Both
        // blank gives null. The chosen text is returned untrimmed.
        return preferred?.takeIf { it.isNotBlank() } ?: fallback?.takeIf { it.isNotBlank() }
    }
}
