package com.solrator.toolkit.credentials;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conditions met while a user's credentials were read that did not stop the login, such as a
 * missing options section, each under a code with a message.
 */
public class UserStatus {

    private final Map<String, String> messages = new LinkedHashMap<String, String>();

    public UserStatus() {
    }

    /**
     * Records a condition; a second report under the same code replaces the message.
     */
    public synchronized void reportStatus(String code, String message) {
        messages.put(code, message);
    }

    /**
     * The message reported under the code, or null.
     */
    public synchronized String getMessage(String code) {
        return messages.get(code);
    }

    public synchronized void clear() {
        messages.clear();
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<Map.Entry<String, String>> i = messages.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
