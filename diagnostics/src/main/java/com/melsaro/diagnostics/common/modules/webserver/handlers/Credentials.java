/*
 * Pulls the credential from an HTTP Authorization header and splits its Base64-decoded form into
 * user name and password at the first colon. extract and getEncodedCredential take the text after
 * the first space of the header. The constructor decodes that text as ISO-8859-1 and keeps both
 * parts in package-visible final fields.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.B64Code;
import org.mortbay.util.StringUtil;

public class Credentials {

    /**
     * Returns null when the header is absent or has no space; for "Basic abc=" it returns abc=,
     * and the scheme word before the space is not checked.
     */
    public static String getEncodedCredential(HttpServletRequest request) {
        String ret = null;
        final String authorizationHeader = request.getHeader("Authorization");
        if(null != authorizationHeader) {
            int indexOfSpace = authorizationHeader.indexOf(' ');
            if(0 <= indexOfSpace && indexOfSpace < authorizationHeader.length()) {
                ret = authorizationHeader.substring(indexOfSpace + 1);
            } else {
                InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.WEBSERVER, "malformed http authorization header").warning("Malformed HTTP Authorization header");
            }
        }
        return ret;
    }
    
    /**
     * Part before the first colon, or null if there is none; for user:pa:ss this is user.
     */
    private static String getUserName(String decodedCredential) {
        int indexOfColon = decodedCredential.indexOf(':');
        if(-1 == indexOfColon) {
            return null;
        } else {
            return decodedCredential.substring(0, indexOfColon);
        }
    }
    
    /**
     * Everything after the first colon, so passwords may hold colons: user:pa:ss gives pa:ss, and
     * user: gives an empty string.
     */
    private static String getPassword(String decodedCredential) {
        int indexOfColon = decodedCredential.indexOf(':');
        if(-1 == indexOfColon) {
            return null;
        } else {
            try {
                return decodedCredential.substring(indexOfColon + 1);
            } catch(IndexOutOfBoundsException ignore) {
                return null;
            }
        }
    }

    /**
     * Returns null when there is no usable header; decoding and splitting happen in the
     * constructor.
     */
    public static Credentials extract(HttpServletRequest request) {
        Credentials credentials = null;
        String encodedCredential = getEncodedCredential(request);
        if(null != encodedCredential) {
            credentials = new Credentials(encodedCredential);
        }
        return credentials;
    }
    
    final String username;
    final String password;
    public String getUsername() {
        return username;
    }

    /**
     * If ISO-8859-1 is unsupported the failure is logged once and both fields stay null; a decoded
     * value with no colon also leaves both null.
     */
    public Credentials(String encodedCredential) throws IllegalArgumentException {
        String username = null, password = null;
        String decodedCredential = null;
        try {
            decodedCredential = B64Code.decode(encodedCredential, StringUtil.__ISO_8859_1);
            username = getUserName(decodedCredential);
            password = getPassword(decodedCredential);
        } catch(UnsupportedEncodingException e) {
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.WEBSERVER, new StringBuffer("unsupported encoding: ").append(StringUtil.__ISO_8859_1).toString()).severe(new StringBuffer("SimpleSecurityHandler is unable to authenticate due to lack of VM support for ").append(StringUtil.__ISO_8859_1).toString());
            username = password = null;
        }
        this.username = username;
        this.password = password;
    }
    
}
