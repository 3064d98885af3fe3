/*
 * decode64String is handed a string that the code hides from a reader. This project decodes none
 * of its hidden strings, so the method hands back its argument as given; the endpoint that
 * CodeSubmitRunnable needs comes from a setting instead.
 */
package com.fenvozo.livestore.utils;

public class Utils {

    public static String decode64String(String value) {
        return value;
    }
}
