/*
 * Binds a filter to a single query path key. It matches only that exact key instead of going
 * through Filter's handle-type checks, and it folds the key into its cache key, equality and hash.
 */
package com.melsaro.diagnostics.common.data.query.builder.filter;

public class ContextFilter extends Filter {
//------------------------------------------------------------------------------------------------------------

    private final String queryPathKey;

    //------------------------------------------------------------------------------------------------------------

    public ContextFilter(Attribute attribute, Function function, String queryPathKey) {

        super(attribute, function);

        // Rejected at construction because isForQueryPathKey, createKey, equals and hashCode all
        // dereference the key.
        if (null == queryPathKey) {

            throw new NullPointerException();

        }

        this.queryPathKey = queryPathKey;
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isForQueryPathKey(String key) {

        return queryPathKey.equals(key);
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public String createKey() {
        // Prefixing the path keeps two context filters on the same attribute but different paths
        // from producing the same key.
        return queryPathKey + super.createKey();
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {

        if(this == obj) {

            return true;

        }

        boolean isEqual = false;

        if(obj instanceof ContextFilter) {

            // Requires both sides to be ContextFilter, reuses Filter's attribute and function
            // comparison, then compares the paths.
            isEqual = super.equals(obj) &&
                    queryPathKey.equals(((ContextFilter) obj).queryPathKey);

        }

        return isEqual;
    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {

        return super.hashCode() + queryPathKey.hashCode();
    }

    //------------------------------------------------------------------------------------------------------------
}
