package mic.webserver.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * An absolute URI of the form scheme://host[:port][/path][?query][#fragment], parsed at
 * construction. The query is split at '&' into name=value pairs, each part URL-decoded.
 */
public class URI {
    private Properties queryList = null;

    /**
     * @throws ParseException when there is no "scheme://", the port is not a number, or the
     *         query holds a malformed %-escape
     */
    public URI(String uri) throws ParseException {
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd <= 0) {
            throw new ParseException("No scheme in URI: " + uri);
        }
        String rest = uri.substring(schemeEnd + 3);
        int hash = rest.indexOf('#');
        if (hash != -1) {
            rest = rest.substring(0, hash);
        }
        String query = null;
        int question = rest.indexOf('?');
        if (question != -1) {
            query = rest.substring(question + 1);
            rest = rest.substring(0, question);
        }
        int slash = rest.indexOf('/');
        String authority = (slash == -1) ? rest : rest.substring(0, slash);
        int colon = authority.lastIndexOf(':');
        if (colon != -1 && authority.indexOf(']', colon) == -1) {
            try {
                Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid port in URI: " + uri);
            }
        }
        if (query != null) {
            queryList = parseQuery(query);
        }
    }

    /**
     * @return the query parameters, or null when the URI has no query
     */
    public Properties getQueryList() {
        return queryList;
    }

    private static Properties parseQuery(String query) throws ParseException {
        Properties props = new Properties();
        StringTokenizer pairs = new StringTokenizer(query, "&");
        try {
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                int eq = pair.indexOf('=');
                String name = (eq == -1) ? pair : pair.substring(0, eq);
                String value = (eq == -1) ? "" : pair.substring(eq + 1);
                props.setProperty(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            throw new ParseException("Malformed query: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new ParseException(e.getMessage());
        }
        return props;
    }
}
