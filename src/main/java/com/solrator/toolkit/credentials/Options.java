package com.solrator.toolkit.credentials;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user options kept with a credential (the 'Options' section of a profile).
 */
final class Options {

    private final Map<String, String> options = new LinkedHashMap<String, String>();

    void setOption(String name, String value) {
        options.put(name, value);
    }

    String getOption(String name) {
        return options.get(name);
    }

    /**
     * The options in the order they were set; the map is the live one.
     */
    Map<String, String> asMap() {
        return options;
    }
}
