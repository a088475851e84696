package com.melsaro.diagnostics.common.util;

import java.util.Base64;

/**
 * Base64 with the URL and file name safe alphabet of RFC 4648 ('-' and '_' in place of '+' and '/')
 * and no '=' padding, so the text can go into URLs, cookies and password file fields as it is.
 */
public final class UrlSafeB64Code {

    private UrlSafeB64Code() {
    }

    public static char[] encode(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).toCharArray();
    }

    /**
     * Accepts text with or without padding; throws IllegalArgumentException on other characters.
     */
    public static byte[] decode(char[] b) {
        return Base64.getUrlDecoder().decode(new String(b));
    }
}
