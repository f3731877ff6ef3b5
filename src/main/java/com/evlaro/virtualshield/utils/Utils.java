package com.evlaro.virtualshield.utils;

public class Utils {

    /**
     * Get label for item
     *
     * @param input the string label
     * @return default if input is null or empty
     */
    public static String getLabel(String input) {
        // Null and empty both become "N/A"; whitespace-only strings pass through unchanged.
        return (input == null || input.isEmpty()) ? "N/A" : input;
    }
}
