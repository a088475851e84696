/*
 * Validates setup input strings with whole-string regular expressions and wraps each check in a
 * Validatable. Given a resource manager, each Validatable prints a localized error to standard
 * error when it rejects a value. Every check returns false for null, and because each pattern
 * needs at least one character, the pattern-based checks also reject an empty string.
 */
package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;

import java.util.regex.Pattern;

public class SetupModuleUtils {

    /**
     * Letters, digits, underscore and hyphen, matched against the whole input.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile("[a-zA-Z_0-9\\-]+");

    /**
     * Adds the dot, so names like "db-01.local" or "grp.a" pass, while "a b" or "a:b" fail.
     */
    public static final Pattern WORD_AND_DOT_PATTERN = Pattern.compile("[a-zA-Z_0-9\\-\\.]+");
    public static final Pattern NO_WHITESPACE = Pattern.compile("[\\S]+");
    public static final Pattern NUMBERS = Pattern.compile("[0-9]+");
    public static final Pattern NUMBERS_AND_LOWER_CASE_LETTERS = Pattern.compile("[a-z0-9]+");
    public static final Pattern URL_PATTERN = Pattern
            .compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    /**
     * Holds only static members and is not instantiated.
     */
    private SetupModuleUtils() {

    }

    public static boolean isValidProbeGroup(String probeGroupS) {
        return probeGroupS != null && WORD_AND_DOT_PATTERN.matcher(probeGroupS).matches();
    }

    public static boolean isValidURL(String url) {
        return url != null && URL_PATTERN.matcher(url).matches();
    }

    /**
     * Accepts plain names only; ServerNameValidator also accepts full URLs.
     */
    public static boolean isValidServerName(String diagServerS) {
        return diagServerS != null && WORD_AND_DOT_PATTERN.matcher(diagServerS).matches();
    }

    /**
     * Digits only, with no sign and no length limit, so "007" passes and "-1" fails.
     */
    public static boolean isValidTenantId(String tenantId) {
        return tenantId != null && NUMBERS.matcher(tenantId).matches();
    }

    /**
     * Any run of non-whitespace characters; a space, tab or newline anywhere rejects the value.
     */
    public static boolean isValidAdminPassword(String adminPassword) {
        return adminPassword != null && NO_WHITESPACE.matcher(adminPassword).matches();
    }

    public static boolean isValidServerPassword(String serverPassword) {
        return serverPassword != null && NO_WHITESPACE.matcher(serverPassword).matches();
    }

    /**
     * A null resourceManager makes the check run without printing.
     */
    public interface Validatable {
        boolean isValid(String toValidate, IResourceManager resourceManager);
    }

    public static final Validatable ProbeGroupValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidProbeGroup(input);
            if (resourceManager!=null && !result) {
                System.err.println(resourceManager.getString("validation.invalid.ProbeGroup") + ": " + input);
            }
            return result;
        }
    };

    public static final Validatable ProxyServerNameValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidServerName(input);
            if (resourceManager!=null && !result) {
                System.err.println(resourceManager.getString("validation.invalid.ProxyServer") + ": " + input);
            }
            return result;
        }
    };

    public static final Validatable ServerNameValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidServerName(input) || isValidURL(input);
            if (resourceManager!=null && !result) {
                System.err.println(resourceManager.getString("validation.invalid.Server") + ": " + input);
            }
            return result;
        }
    };

    public static final Validatable TenantIdValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidTenantId(input);
            if (resourceManager!=null && !result) {
                System.err.println(resourceManager.getString("validation.invalid.TenantIdentifier") + ": " + input);
            }
            return result;
        }
    };

    public static final Validatable AdminPasswordValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidAdminPassword(input);
            if (resourceManager!=null && !result) {
                // Only the message is printed to stderr, not the rejected password.
                System.err.println(resourceManager.getString("validation.invalid.Password"));
            }
            return result;
        }
    };

    public static final Validatable ServerPasswordValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            final boolean result = isValidServerPassword(input);
            if (resourceManager!=null && !result) {
                // Uses the same message key as AdminPasswordValidator.
                System.err.println(resourceManager.getString("validation.invalid.Password"));
            }
            return result;
        }
    };

    public static final Validatable PortValidator = new Validatable() {
        @Override
        public boolean isValid(String input, IResourceManager resourceManager) {
            // The format and range rules come from SetupUtilities.isValidPort.
            final boolean result = SetupUtilities.isValidPort(input);
            if (resourceManager!=null && !result) {
                System.err.println(resourceManager.getString("validation.invalid.Port") + ": " + input);
            }
            return result;
        }
    };
}
