/*
 * Fetches the results of server functions over HTTP, with each URL built against a document base
 * URL. The constructor resolves every function from AvailableFunctions.getAll() to a URL once and
 * caches it. Later calls look up that URL and pass it to HttpClientHelper, which returns a raw
 * stream, one result, or a list of objects read until an end-of-list sentinel. DataHandle queries
 * are resolved against docBase on each call instead of through the cache.
 */
package com.melsaro.diagnostics.client.datasource.httpBlob;

import com.melsaro.appcritic.io.AvailableFunctions;
import com.melsaro.appcritic.io.EndOfListSentinel;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.StreamedList;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.net.httpBlob.HttpClientHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FunctionsHttpClient
{
    /**
     * Filled only in the constructor and read afterwards; a function not returned by getAll maps
     * to null.
     */
    private final HashMap<AvailableFunctions.Function,URL> urlMap = new HashMap<AvailableFunctions.Function,URL>();
    private final URL docBase;
    public FunctionsHttpClient (URL documentBase) throws MalformedURLException
    {
        docBase = documentBase;
        AvailableFunctions.Function[] functions = AvailableFunctions.getAll();
        for (int i = 0; i < functions.length; i ++)
        {
            urlMap.put(functions[i], functions[i].getUrl(documentBase));
        }
    }
    public URL getDocumentBase ()
    {
        return docBase;
    }
    URL getUrlForFunction(AvailableFunctions.Function f)
    {
        return urlMap.get(f);
    }
    InputStream connectTo(AvailableFunctions.Function f, Map<String,List<String>> responseHeaders) throws IOException
    {
        return HttpClientHelper.connectTo(getUrlForFunction(f), responseHeaders);
    }

    Object getResult(AvailableFunctions.Function f) throws IOException
    {
        return getResult(f, null);
    }

    Object getResult(AvailableFunctions.Function f, Map<String,List<String>> responseHeaders) throws IOException
    {
        URL url = getUrlForFunction(f);
        String query = url.getQuery();
        // Rebuilds the URL from its path alone, so the query string is passed to HttpClientHelper
        // separately as the args argument.
        url = new URL(url, url.getPath());
        return HttpClientHelper.getResult(url, query, null, responseHeaders, null);
    }


    Object getResult(DataHandle function, String ifModifiedSince, Map<String,List<String>> responseHeaders)
        throws IOException
    {
        String query = function.getQuery();

        // Separate any URL parameters from the URL and place them in the query parameter.

        String path = null;
        String args = null;

        // For example, "data/list?id=5" splits into path "data/list" and args "id=5"; with no "?",
        // args stays null.
        int argPos = query.indexOf("?");

        if ( argPos == -1 )
        {
            // Entire query is URL.
            path = query;
        }
        else
        {
            // Separate the URL from the args.
            path = query.substring(0,argPos);
            args = query.substring(argPos+1);
        }

        // The path is relative, so it is resolved against the document base rather than a cached
        // function URL.
        URL functionURL = new URL(docBase, path);
        return HttpClientHelper.getResult(functionURL, args, ifModifiedSince, responseHeaders, null);
    }


    StreamedList getListOfResults(AvailableFunctions.Function f, Map<String,List<String>> responseHeaders)
        throws IOException, ClassNotFoundException
    {
        InputStream httpStream;

        try
        {
            // A refused connection yields null instead of an exception, so callers must handle a
            // null list.
            httpStream = connectTo(f, responseHeaders);
        }
        catch (ConnectException ce)
        {
            return null;
        }
        if (null != httpStream)
        {

            ObjectInputStream ois = new ObjectInputStream(httpStream);
            // The filter is set before any readObject call, so it applies to every object read
            // from the stream.
            ois.setObjectInputFilter(SerializedDataTransporter.PRODUCT_CLASSES);
            ArrayList al = new ArrayList();
            try
            {
                // Objects are kept in arrival order until an EndOfListSentinel arrives; the
                // sentinel is not added to the list but wrapped with it. If the stream ends first,
                // readObject throws an EOFException, which propagates as an IOException.
                for (;;)
                {
                    Object o = ois.readObject();
                    if (o instanceof EndOfListSentinel)
                    {
                        EndOfListSentinel eols = (EndOfListSentinel)o;
                        return new StreamedList(eols, al);
                    }
                    al.add(o);
                }
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (ClassNotFoundException e)
            {
                throw e;
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            finally
            {
                // Both streams are closed whether the method returns normally or rethrows.
                ois.close();
                httpStream.close();
            }

        }
        // Reached only when connectTo returns a null stream.
        return null;
    }
}
