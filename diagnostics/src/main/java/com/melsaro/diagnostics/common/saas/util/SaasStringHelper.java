package com.melsaro.diagnostics.common.saas.util;

public class SaasStringHelper {
    /**
     * Input that already starts with "http" (including "https") is kept; anything else gets an
     * https scheme.
     */
    public static String diagSaasServerAsURL(String diagSaasServer) {
        return diagSaasServer.startsWith("http") ?
                diagSaasServer : "https" + "://" + diagSaasServer;
    }
}
