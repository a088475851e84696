package com.melsaro.diagnostics.common.data.query.builder.filter;

/**
 * Creates instances of function for a filter.
 */
public final class FunctionFactory {
    /**
     * Each field holds the one shared instance for its function, created lazily on the first call
     * to its getter and kept for the life of the class.
     */
    private static EqualsFunction equals;
    private static NotEqualsFunction notequals;
    private static ContainsFunction contains;
    private static MatchesFunction matches;
    private static StartsWithFunction startsWith;
    private static EndsWithFunction endsWith;

    /**
     * Private so the factory is used only through its static getters.
     */
    private FunctionFactory() { }

    /**
     * Returns instance of our EqualsFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getEqualsInstance() {
        // The method is synchronized, so two threads racing on the first call still get the same
        // instance; without it each could build its own.
        if (null == equals) {
            equals = new EqualsFunction();
        }
        return equals;
    }
    
    /**
     * Returns instance of our NotEqualsFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getNotEqualsInstance() {
        if (null == notequals) {
            notequals = new NotEqualsFunction();
        }
        return notequals;
    }

    /**
     * Returns instance of our ContainsFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getContainsInstance() {
        if (null == contains) {
            contains = new ContainsFunction();
        }
        return contains;
    }

    /**
     * Returns instance of our MatchesFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getMatchesInstance() {
        if (null == matches) {
            matches = new MatchesFunction();
        }
        return matches;
    }
    
    /**
     * Returns instance of our StartsWithFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getStartsWithInstance() {
        if (null == startsWith) {
            startsWith = new StartsWithFunction();
        }
        return startsWith;
    }

    /**
     * Returns instance of our EndsWithFunction.
     *
     * @return Function instance of the class.
     */
    public synchronized static Function getEndsWithInstance() {
        if (null == endsWith) {
            endsWith = new EndsWithFunction();
        }
        return endsWith;
    }

    /**
     * Each nested class only fixes the name passed to Function, for example "equals". Callers get
     * these solely through the getters, so one instance per name is handed out.
     */
    private static class EqualsFunction extends Function {
        public EqualsFunction() {
            super("equals");
        }
    }
    
    private static class NotEqualsFunction extends Function {
        public NotEqualsFunction() {
            super("notequals");
        }
    }
    
    private static class ContainsFunction extends Function {
        public ContainsFunction() {
            super("contains");
        }
    }
    
    private static class MatchesFunction extends Function {
        public MatchesFunction() {
            super("matches");
        }
    }
    
    private static class StartsWithFunction extends Function {
        public StartsWithFunction() {
            // The name is all lower case ("startswith"), not the camel case of the field.
            super("startswith");
        }
    }
    
    private static class EndsWithFunction extends Function {
        public EndsWithFunction() {
            super("endswith");
        }
    }
}
