/*
 * Links a DataListener to a remote endpoint through a FunctionsHttpClient: it requests the results
 * of named AvailableFunctions over HTTP and passes each result to the matching listener callback.
 * A data source is created only through MyDataLocation.connect, and the constructor fetches the
 * system properties before anything else, so a location that cannot answer fails with IOException.
 * Every control method reads the shared volatile client field, so after changeSlice swaps the
 * client all later requests go to the sliced URL. Most control methods log failures and return
 * false, but fetchMemoryUsage, getSessionData and fetchData let IOException reach the caller.
 */
package com.melsaro.diagnostics.client.datasource.httpBlob;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.appcritic.io.AvailableFunctions;
import com.melsaro.appcritic.io.HeapInfo;
import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.io.ThreadsData;
import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataListener;
import com.melsaro.diagnostics.client.datasource.DataLocation;
import com.melsaro.diagnostics.client.datasource.DataSourceControls;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;
import com.melsaro.diagnostics.client.datasource.StreamedList;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.net.httpBlob.HttpForbiddenException;
import com.melsaro.diagnostics.common.net.httpBlob.HttpUnauthorizedException;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HttpBlobDataSource implements DataSourceControls
{
    private final DataListener output;
    /**
     * Volatile so that a client replaced by changeSlice on one thread is visible to threads
     * calling the fetch methods.
     */
    private volatile FunctionsHttpClient client;

    /**
     * Private; instances come only from MyDataLocation.connect.
     */
    private HttpBlobDataSource(URL documentBase, DataListener eventOutput) throws IOException
    {
        if (eventOutput == null) throw new NullPointerException();

        this.output = eventOutput;

        this.client = new FunctionsHttpClient(documentBase);

        // Fetching the properties verifies the connection before any events are sent.
        Properties systemProperties =
            (Properties) this.client.getResult(AvailableFunctions.GET_PROPERTIES);
        // A null properties result counts as a failed connection, and the message names the URL
        // that was requested.
        if (systemProperties == null)
        {
            throw new IOException(this.client.getUrlForFunction(AvailableFunctions.GET_PROPERTIES) + " failed");
        }
        // Must follow the client assignment, because getDescription reads the document base from
        // the client; the listener gets the description before any data events.
        this.output.dataSourceDescriptionChanged(systemProperties, getDescription());
    }

    //---- DataSourceControls Implementation -------------------------------------------------------


    public void stop()
    {

    }


    public URL getDocumentBase()
    {
        return client.getDocumentBase();
    }

    /**
     * All five results are fetched before any listener call, so an exception from any fetch means
     * no callback runs for that refresh. Each null result is skipped on its own, and true is
     * returned even if all five were null.
     */
    public boolean refreshData()
    {
        if (null == client) return false;
        try
        {
            RootList          lastProbeData     = (RootList)client.getResult(AvailableFunctions.DATA);
            AggregateTopN     lastTopNSQL       = (AggregateTopN)client.getResult(AvailableFunctions.TOPN_SQL);
            HashMap           lastExceptionList = (HashMap)client.getResult(AvailableFunctions.EXCEPTIONS);
            LWMDData          lastLWMDData      = (LWMDData)client.getResult(AvailableFunctions.LWMD_DATA);
            ProbeStatus       lastStatus        = (ProbeStatus)client.getResult(AvailableFunctions.PROBE_STATUS);
            if (lastProbeData != null)     output.dataModelChanged(lastProbeData);
            if (lastTopNSQL != null)       output.topNSQLChanged(lastTopNSQL);
            if (lastExceptionList != null) output.exceptionListChanged(lastExceptionList);
            if (lastLWMDData != null)      output.lwmdDataChanged(lastLWMDData);
            if (lastStatus != null)        output.probeStatusChanged(lastStatus);
              return true;
        }
        catch (ConnectException c)
        {
            // Connection, end-of-stream and other I/O failures are logged as warnings; only
            // unexpected exceptions are logged as severe.
            Loggers.USER_INTERFACE.warning(c);
            return false;
        }
        catch (EOFException eof)
        {
            Loggers.USER_INTERFACE.warning (eof);
            return false;
        }
        catch (IOException e)
        {
            Loggers.USER_INTERFACE.warning (e);
            return false;
        }
        catch (Exception e)
        {
                Loggers.USER_INTERFACE.severe (e,e);
                return false;
        }
    }


    /**
     * Asks the endpoint to run a collection and forwards the returned HeapInfo as a new heap
     * observation.
     */
    public boolean runGC()
    {
        if (client == null) return false;
        try
        {
            HeapInfo result = (HeapInfo)client.getResult(AvailableFunctions.GC);
            output.newHeapObservation(result);
            return true;
        }
        catch (ConnectException c)
        {
            Loggers.USER_INTERFACE.warning(c);
            return false;
        }
        catch (IOException e)
        {
            Loggers.USER_INTERFACE.warning(e);
            return false;
        }
        catch (Exception e)
        {
            Loggers.USER_INTERFACE.severe(e,e);
            return false;
        }
    }

    /**
     * A connection or I/O failure returns false with no refresh. Any other exception is logged as
     * severe but falls through, so the refresh still runs and true is returned.
     */
    public boolean resetAggregateInfo()
    {
        if (client == null) return false;
        try
        {
            client.connectTo(AvailableFunctions.RESET, null);
        }
        catch (ConnectException c)
        {
            Loggers.USER_INTERFACE.warning(c);
            return false;
        }
        catch (IOException e)
        {
            Loggers.USER_INTERFACE.warning(e);
            return false;
        }
        catch (Exception ioe)
        {
            Loggers.USER_INTERFACE.severe(ioe,ioe);
        }
        // Refreshes so the listener receives the data as it stands after the reset.
        refreshData();
        return true;
    }

    /**
     * Unlike its siblings this method catches nothing, so IOException reaches the caller; a null
     * heap still returns true without notifying the listener.
     */
    public boolean fetchMemoryUsage()
        throws IOException
    {
        if (client == null) return false;
        HeapInfo result = (HeapInfo)client.getResult(AvailableFunctions.HEAP);
        HeapInfo heap = result;
        if (heap != null) output.newHeapObservation(heap);
        return true;

    }

    /**
     * Every exception is caught and logged, so false covers both a null result and a failure.
     */
    public boolean fetchLayerTrend()
        throws IOException
    {
        if (client == null) return false;
        try
        {
            LayersTrend result = (LayersTrend)client.getResult(AvailableFunctions.LAYER_TREND);
            if (result == null) return false;
            output.newLayerTrendObservation(result);
            return true;
        }
        catch (Exception e)
        {
            Loggers.USER_INTERFACE.severe(e,e);
        }
        return false;
    }
    /**
     * Same pattern as fetchLayerTrend: false for a null list or for any exception, which is logged
     * as severe.
     */
    public boolean fetchMetrics()
        throws IOException
    {
        if (client == null) return false;
        try
        {
            List result = (List)client.getResult(AvailableFunctions.METRICS);
            if (result == null) return false;
            output.metricsChanged(result);
            return true;
        }
        catch (Exception e)
        {
            Loggers.USER_INTERFACE.severe(e,e);
        }
        return false;
    }

    /**
     * Only IOException is caught here, so runtime exceptions such as a failed cast reach the
     * caller.
     */
    public boolean threadTool()
    {
        if (client == null) return false;
        try
        {
            Object o = client.getResult(AvailableFunctions.THREAD_TOOL, null);
            ThreadsData result = (ThreadsData)o;
            if (result == null) return false;
            output.threadsChanged(result);
            return true;
        }
        catch (IOException e)
        {
            Loggers.USER_INTERFACE.severe(e,e);
        }
        return false;
    }

    public boolean heapDump()
    {
        if (client == null) return false;
        try
        {
            // Heap dump results come back as a StreamedList rather than a single object, which is
            // handed to the listener as is.
            StreamedList result = client.getListOfResults(AvailableFunctions.HEAP_DUMP, null);
            if (result == null) return false;
            output.newHeapDump(result);
            return true;
        }
        catch (ConnectException c)
        {
            Loggers.USER_INTERFACE.warning(c);
            return false;
        }
        catch (IOException e)
        {
            Loggers.USER_INTERFACE.warning(e);
            return false;
        }
        catch (Exception e)
        {
            Loggers.USER_INTERFACE.severe(e,e);
            return false;
        }
    }

    /**
     * The sliced URL is derived from the current document base. If building the new client throws,
     * the field keeps the old client, because the assignment happens only after construction
     * succeeds.
     */
    public void changeSlice(String sliceName) throws IOException
    {
        URL documentBase = DataSourceManager.deriveSlicedUrl(client.getDocumentBase(), sliceName);
        this.client = new FunctionsHttpClient(documentBase);
    }

    public SessionData getSessionData()
    throws HttpForbiddenException, HttpUnauthorizedException, IOException
    {
         // The raw string result is handed to SessionData unchanged, and all exceptions propagate.
         String sessionDataString = (String) client.getResult(AvailableFunctions.SESSION_DATA);
         return new SessionData(sessionDataString);
    }

   /**
    * False is returned both for a null result and for any exception, which is logged as severe.
    */
   public boolean fetchLWMDData()
      throws IOException
   {
      if (client == null)
      {
         return false;
      }
      try
      {
         LWMDData result = (LWMDData) client.getResult(AvailableFunctions.LWMD_DATA);
         if (result == null)
         {
            return false;
         }
         output.lwmdDataChanged(result);
         return true;
      }
      catch (Exception e)
      {
         Loggers.USER_INTERFACE.severe(e, e);
      }
      return false;
   }

   /**
    * Same shape as resetAggregateInfo: only connection and I/O failures return false, while other
    * exceptions are logged and still lead to a refresh and true.
    */
   public boolean manualLWMDBaseline()
      throws IOException
   {
      if (client == null)
      {
         return false;
      }
      try
      {
         client.connectTo(AvailableFunctions.LWMD_BASELINE, null);
      }
      catch (ConnectException c)
      {
         Loggers.USER_INTERFACE.warning(c);
         return false;
      }
      catch (IOException e)
      {
         Loggers.USER_INTERFACE.warning(e);
         return false;
      }
      catch (Exception ioe)
      {
         Loggers.USER_INTERFACE.severe(ioe, ioe);
      }
      refreshData();
      return true;
   }

    public void close()
    {
    }

    //---- end of DataSourceControls Interface Implementation --------------------------------------

    public DataLocation getLocation()
    {
        // Built from the current client, so after changeSlice the location points at the sliced
        // URL.
        return getLocation(client.getDocumentBase());
    }

    /**
     * Passes the handle, the if-modified-since value and the response header map straight to the
     * client.
     */
    public <DATA_TYPE> Object fetchData(DataHandle<DATA_TYPE> handle, String ifModifiedSince, Map<String,List<String>> responseHeaders) throws IOException
    {
        return client.getResult(handle, ifModifiedSince, responseHeaders);
    }

    public <DATA_TYPE> int getUpdateFrequency(DataHandle<DATA_TYPE> handle)
    {
        return handle.getUpdateFrequency();
    }

    public String getDescription()
    {
        return  getDocumentBase().getHost () + ":" + getDocumentBase().getPort();
    }

    public static DataLocation getLocation(URL url)
    {
        return new MyDataLocation(url);
    }

    /**
     * A value object keyed only by URL: equals and hashCode both delegate to java.net.URL, whose
     * equals may resolve host names.
     */
    private static class MyDataLocation implements DataLocation
    {
        private final URL url;

        public MyDataLocation(URL url)
        {
            if (url == null) throw new NullPointerException();
            this.url = url;
        }

        /**
         * Each call creates a new data source, and that data source connects and verifies itself
         * during construction.
         */
        public DataSourceControls connect(DataListener eventOutput) throws IOException
        {
            return new HttpBlobDataSource(url, eventOutput);
        }

        /**
         * Slicing is delegated to DataSourceManager, which gets this location's URL and the slice
         * name.
         */
        public DataLocation slice(String sliceName)
        {
            return DataSourceManager.getHttpBlobLocation(url, sliceName);
        }

        public boolean equals(Object o)
        {
            if (o instanceof MyDataLocation)
            {
                return url.equals(((MyDataLocation)o).url);
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return url.hashCode();
        }
        
        public String toString()
        {
        	return url.toString();
        }

        public String getLocationName ()
        {
            return url.getHost();
        }
        /**
         * Returns -1 when the URL has no explicit port.
         */
        public int getLocationPort ()
        {
            return url.getPort();
        }
    }
}
