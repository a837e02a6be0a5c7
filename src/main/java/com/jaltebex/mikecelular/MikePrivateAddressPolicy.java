/*
 * Checks a user-typed worker address and returns it as lowercase host:port, or null when it is
 * rejected.
 */
package com.jaltebex.mikecelular;

import java.util.Locale;

/** Accepts only loopback, private-network or .local worker addresses as host:port. */
public final class MikePrivateAddressPolicy {
    private MikePrivateAddressPolicy() {}
    public static String normalize(String value) {
        if (value == null) return null;
        String base = value.trim().toLowerCase(Locale.ROOT);
        if (base.startsWith("http://")) base = base.substring(7);
        if (base.startsWith("https://") || base.contains("/") || base.contains("?") || base.contains("#") || base.contains("@")) return null;
        String[] parts = base.split(":", 2);
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        int port = 47889;
        if (parts.length == 2) { try { port = Integer.parseInt(parts[1]); } catch (Exception e) { return null; } }
        if (port < 1 || port > 65535 || !allowedHost(parts[0])) return null;
        return parts[0] + ":" + port;
    }
    static boolean allowedHost(String host) {
        if ("localhost".equals(host) || host.endsWith(".local")) return true;
        try {
            String[] octets=host.split("\\."); if(octets.length!=4)return false;
            int first=Integer.parseInt(octets[0]), second=Integer.parseInt(octets[1]);
            for(String octet:octets){int value=Integer.parseInt(octet);if(value<0||value>255)return false;}
            return first==10||first==127||(first==192&&second==168)||(first==172&&second>=16&&second<=31);
        } catch (Exception e) { return false; }
    }
}
