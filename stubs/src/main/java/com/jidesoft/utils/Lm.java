/*
 * Stand-in for the JIDE Software licence check class of the same name (commercial library, not served by any
 * registry). No JIDE product is purchased here: every check answers "not purchased", and the invalid-product
 * message refuses the use of the class that asked.
 */
package com.jidesoft.utils;

public class Lm {

    private Lm() {
    }

    public static boolean isGridProductPurchased() {
        return false;
    }

    /**
     * Reports that the named class belongs to a JIDE product that is not purchased, and refuses its use.
     *
     * @throws IllegalStateException always
     */
    public static void showInvalidProductMessage(String className, int productCode) {
        String message = className + " is part of a JIDE product (code " + productCode + ") that is not purchased";
        System.err.println(message);
        throw new IllegalStateException(message);
    }
}
