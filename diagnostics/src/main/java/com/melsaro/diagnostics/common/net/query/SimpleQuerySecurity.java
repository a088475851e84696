/*
 * Marks outgoing HTTP connections with two headers and checks incoming servlet requests for them.
 * isSecure accepts a request only when its numeric header has every MAGIC_BITMASK bit set, and it
 * can also require the address 127.0.0.1. isLegitimate requires the CSRF header to be present only
 * while csrfProtectionEnabled is true.
 */
package com.melsaro.diagnostics.common.net.query;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

public abstract class SimpleQuerySecurity {

    public static final String HEADER_FIELD = "X-Ignore-values-of";

    private static final int MAGIC_BITMASK = 0xD24;

    public static final String HEADER_FIELD_CSRF = "X-CSRF-HPMEAP";

    /**
     * volatile, so a change made on one thread is seen by request threads without locking.
     */
    public static volatile boolean csrfProtectionEnabled = false;

    public static boolean isLegitimate(HttpServletRequest request) {
        if (csrfProtectionEnabled) {
            String value = request.getHeader(HEADER_FIELD_CSRF);
            return value != null;
        }
        return true;
    }

    public static void makeSecure(HttpURLConnection httpConnect) {
        httpConnect.setRequestProperty(HEADER_FIELD, getMagic());
        httpConnect.setRequestProperty(HEADER_FIELD_CSRF, "Diagnostics component");
    }


    public static String getMagic() {
        // The time is taken mod 1000000, then the mask bits are ORed in. For example, 123456 |
        // 0xD24 gives 126820, which always passes the mask test in isSecure.
        int magic = (int) ((System.currentTimeMillis()%1000000) | (MAGIC_BITMASK));
        return String.valueOf(magic);
    }

    public static boolean isSecure(HttpServletRequest request) {
        return isSecure(request, false);
    }

    public static boolean isSecure(HttpServletRequest request, boolean checkAddress) {
        String magicValue = request.getHeader(HEADER_FIELD);
        String requestIP = request.getRemoteAddr();
        return SimpleQuerySecurity.isSecure(checkAddress, magicValue, requestIP);
    }

    private static boolean isSecure(boolean checkAddress, String magicValue, String requestIP) {
        if (null != magicValue) {
            try {
                // A value that is not an integer throws NumberFormatException and is rejected
                // below.
                Integer magic = (new Integer(magicValue));

                if (((magic & MAGIC_BITMASK) != MAGIC_BITMASK)) {
                    return false;
                }
                if (checkAddress) {
                    // Compares the exact string, so any other address form, including an IPv6
                    // loopback, gives false.
                    return "127.0.0.1".equals(requestIP);
                } else {
                    return true;
                }
            }
            catch (NumberFormatException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

}
