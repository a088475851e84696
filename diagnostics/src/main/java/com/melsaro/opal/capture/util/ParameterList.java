package com.melsaro.opal.capture.util;

/**
 * <p>In-place re-writable singly-linked list containing information about
 * parameters (name-value pairs) appended to a URI by capture code.  The
 * reason this is used rather than a <code>HashMap</code> containing name-value
 * pairs is that a <code>HashMap</code> is more heavyweight than needed for our
 * small list of parameters appended to a URI.</p>
 */
public class ParameterList
{
    public ParameterList(ParameterList nextParm, String paramName, String val) 
    {
        next = nextParm;
        name = paramName; 
        value = val;
    }

    /**
     * Empty or null values are dropped and the old head returned, so callers must always use the
     * returned list; new entries are prepended, giving reverse insertion order.
     */
    public static ParameterList addParameter(ParameterList head, String paramName, String val) 
    {
        if (null == val || val.length() <= 0) {
            return head;
        } else {
            return new ParameterList(head, paramName, val);
        }
    }

    public interface Snare
    {
        public void garner(StringBuilder sb, String paramName, String val);
    }

    /**
     * Must be called on a non-empty node; starts the query with '?', so initialUri should carry no
     * query.
     */
    public String getFullURI(String initialUri, Snare snare)
    {
        // Capacity is only a guess sized from this node, doubled when more follow; the builder
        // grows as needed.
        StringBuilder sb = new StringBuilder(
                initialUri.length()
                + (name.length() + value.length() + 10) * (null == next ? 1 : 2)
        );

        sb.append(initialUri);
        sb.append('?');

        ParameterList pl = this;
        // Joins entries with '&' only between them, never trailing.
        for (;;) {
            snare.garner(sb, pl.name, pl.value);
            pl = pl.next;
            if (null == pl) {
                return sb.toString();
            } else {
                sb.append('&');
            }
        }
    }

    public final ParameterList next;
    public final String name, value;
}
