/*
 * Two string helpers that return an empty string for null or empty input: one returns the first
 * regex match's first capture group, the other replaces a fixed list of HTML entities.
 */
package com.drasavik.facebook.util

import java.util.regex.Pattern

object StringUtils {

    fun extractGroup(text: String?, regex: String): String {
        if (text == null || text.isEmpty()) return ""

        val pattern = Pattern.compile(regex)
        val match = pattern.matcher(text)

        // Only the first match is used, and the regex must define group 1 or group(1) throws.
        if (match.find()) {
            return match.group(1)
        }

        return ""
    }

    fun unescapeHtml(input: String?): String {
        if (input == null || input.isEmpty()) return ""

        // Replacements run in this order, so "&amp;#123;" ends as "&#123;" rather than "{".
        return input
            .replace("&#123;", "{")
            .replace("&#125;", "}")
            .replace("&amp;", "&")
            .replace("&gt;", ">")
            .replace("&lt;", "<")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#039;", "'")
            .replace("&#39;", "'")
    }
}
