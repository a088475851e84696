package com.melsaro.diagnostics.common.data.query.builder.handles.screen;

import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.DataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base for screen handles; subclasses build the query lazily on the first getQuery and
 * percent-encode their own fields as they do so.
 */
public abstract class CustomScreensDataHandle<DATA_TYPE> extends DataHandle
{
    protected String   user;
    protected String   customer;
    protected String   action;
    protected String   query;

    /**
     * Constructor
     *
     * @param ds	Data source
     * @param user	currently logged on user identified by his loginName
     * @param customer	the customer that 'the user' belongs to
     * @param action	the action that is to be taken (upload, delete etc)
     */

    public CustomScreensDataHandle(DataSource ds, String user, String customer, String action)
    {
        super(ds);

        // All three are required; an empty string passes this check.
        if(user == null || customer == null || action == null)
            throw new NullPointerException();

        this.user = user;
        this.customer = customer;
        this.action = action;
    }

    public abstract String getQuery();

    /**
     * Encodes as UTF-8 form data, so a space becomes "+". The fallback returns the raw input, but
     * UTF-8 is always supported, so it is not reached in practice.
     */
    protected String encodeParameter(String in)
    {
        String out;
        try
        {
            out = URLEncoder.encode(in, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            out = in;
        }

        return out;
    }

    public int getUpdateFrequency()
    {
        return 600;
    }

    public int getCacheValidityLength()
    {
        // Zero validity, so results from these handles are not reused from the cache.
        return 0;
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof CustomScreensDataHandle<?>))
            return false;

        CustomScreensDataHandle<?> that = (CustomScreensDataHandle<?>)other;

        // Builds both queries first, so both handles have encoded their fields in place before
        // the fields are compared.
        return this.getQuery().equals(that.getQuery()) &&
               this.customer.equals(that.customer)  &&
               this.user.equals(that.user)          &&
               this.action.equals(that.action);
    }

    public int hashCode()
    {
        // Builds the query as a side effect, which encodes the fields.
        return getQuery().hashCode();
    }
}
