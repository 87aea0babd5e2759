/*
 * Lazily created shared helper that recognises dotted IPv4 addresses and normalises host strings.
 */
package com.pax.gl.commhelper.impl;

import java.util.regex.Pattern;

class CommUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)");
    private static CommUtil instance;

    enum ServerEvent {
        STARTED,
        CONNECTED,
        DISCONNECTED,
        SHUTTINGDOWN,
        STOPPED,
        ERROR
    }

    static synchronized CommUtil getInstance() {
        if (instance == null) {
            instance = new CommUtil();
        }
        return instance;
    }

    boolean isIpv4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    /** Trims the host and drops leading zeros from the parts of an IPv4 address: " 010.0.0.01" gives "10.0.0.1". */
    String formatIpAddress(String host) {
        if (host == null) {
            return null;
        }
        String trimmed = host.trim();
        // Host names and other non-IPv4 text come back only trimmed.
        if (!isIpv4(trimmed)) {
            return trimmed;
        }
        String[] parts = trimmed.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Integer.parseInt strips the leading zeros, and the pattern guarantees each part is
            // 1–3 digits.
            sb.append(i == 0 ? "" : ".").append(Integer.parseInt(parts[i]));
        }
        return sb.toString();
    }
}
