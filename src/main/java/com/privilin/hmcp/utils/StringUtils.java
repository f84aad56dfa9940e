package com.privilin.hmcp.utils;

/**
 * Text helpers for server prompts and event data.
 */
public class StringUtils {
    /**
     * Drops tabs and line breaks, which the event and key-map texts may not hold.
     */
    public static String replaceSpecialStr(String str) {
        if (str == null) return "";
        return str.replaceAll("[\\t\\r\\n]", "");
    }

    /**
     * Puts value into the first placeholder ("%s" or "{0}") of a prompt; a prompt without one
     * gets the value appended.
     */
    public static String replaceString(String text, String value) {
        if (text == null) return value;
        if (text.contains("%s")) return text.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(value));
        if (text.contains("{0}")) return text.replace("{0}", value);
        return text + value;
    }
}
