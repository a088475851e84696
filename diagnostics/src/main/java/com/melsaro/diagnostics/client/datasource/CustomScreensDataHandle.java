package com.melsaro.diagnostics.client.datasource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This is a DataHandle for custom screen actions. This class will be used by
 * the DataSource for marshaling the request for constructing the proper query.
 * In addition, it also sets the client-side caching and update frequency of
 * how the DataSource will request actions.
 */
public abstract class CustomScreensDataHandle<DATA_TYPE> extends DataHandle {

    protected String user;
    protected String customer;
    protected String action;
    protected String query;
    public abstract String getQuery();

    /**
     * Constructs a generic CustomScreensDataHandle
     * @param user the user making the request
     * @param customer the customer the user belongs to
     * @param action the action to execute
     */
    public CustomScreensDataHandle(String user, String customer, String action) {
        // Every key field must be non-null because equals dereferences them without checks.
        if (user == null || customer == null || action == null) {
            throw new NullPointerException();
        }
        this.user = user;
        this.customer = customer;
        this.action = action;
    }

    protected String encodeParameter(String parameter) {
        //URL encode all parameters to URL-safe
        try {
            // Encoding as UTF-8 turns a value such as "a b&c" into "a+b%26c" for use in a query
            // string.
            return URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the encoding is rejected, the value goes out unencoded.
            return parameter;
        }
    }

    // @implements
    public int getUpdateFrequency() {
        // Every custom screen handle reports the same frequency, so any of them can be batched
        // together in a BatchedDataSource.
        return 600;
    }

    // @implements
    public int getCacheValidityLength() {
        return 0;
    }

    /**
     * Two handles are equal if customer, user, action and query match.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomScreensDataHandle)) {
            return false;
        }
        CustomScreensDataHandle<DATA_TYPE> other = (CustomScreensDataHandle<DATA_TYPE>) obj;
        // Builds both queries first, so both handles have encoded their fields in place before
        // the fields are compared.
        return (
                this.getQuery().equals(other.getQuery()) &&
                this.customer.equals(other.customer) &&
                this.user.equals(other.user) &&
                this.action.equals(other.action));
    }

    // @implements
    public int hashCode() {
        // Handles that differ only by user, customer or action share a hash bucket and are told
        // apart by equals.
        return getQuery().hashCode();
    }
}
