/*
 * Accepts probe connections on a TCP server socket and, when enabled, on a named pipe, each on its
 * own StateRunnable thread, and starts one reader per accepted connection, passing it this
 * listener. Readers are recorded through addReader, which wires a socket reader's channel metrics
 * into the compound counters and hands it to the shared IOThread, and are dropped through
 * removeReader, which undoes those steps; all of this works on the readers set under its own lock.
 * The constructor must run before startService, and startService before shutdown. When
 * probe.event.listener.disabled is set, the constructor returns early, leaving the socket
 * listener, I/O thread and counters null.
 */
package com.melsaro.diagnostics.ec.communication;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.serialization.DeserializerFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.diagnostics.common.win.namedpipes.NPNative;
import com.melsaro.diagnostics.ec.api.IDataBlockProcessor;
import com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener;
import com.melsaro.diagnostics.ec.correlation.Correlator;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

/**
 * Creates an EventReader for each probe that connects to this EventCollector.
 * Listens for incoming connections and adds the EventReader to the
 * set of IEventReaders.
 * <p><b>Metrics:</b>
 * <table cellpadding=1 cellspacing=1>
 *      <tr><td><code>total incoming</code><td><code>bytes</code><td>Byte count
 *      <tr><td><code>total incoming</code><td><code>bytes/sec</code> <td>Byte rate
 *      <tr><td><code>total incoming</code><td><code>reads</code><td>Read operation count
 *      <tr><td><code>total incoming</code><td><code>data blocks</code><td>Data block count
 *      <tr><td><code>total incoming</code><td><code>data blocks/sec</code><td>Data block rate
 *      <tr><td><code>total times</code><td><code>buffer was full</code><td>Buffer full occurrences
 *      <tr><td><code>total incoming</code><td><code>events</code><td>Event count
 *     <tr><td><code>total incoming</code><td><code>events/sec</code><td>Event rate
 * </table>
 *
 * @see BaseEventReader
 */
public class EventListener implements IMetricProvider
{
   /**
    * Resolves the METRIC_DESCRIPTION keys below into the description text given to each metric in
    * the constructor; the constants are lookup keys, not the text shown.
    */
   static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
   private static final String METRIC_DESCRIPTION_BYTE_COUNT=
      "metric.description.eventlistener.byte.count";
   private static final String METRIC_DESCRIPTION_BYTE_RATE=
      "metric.description.eventlistener.byte.rate";
   private static final String METRIC_DESCRIPTION_BUFFER_COUNT=
      "metric.description.eventlistener.buffer.count";
   private static final String METRIC_DESCRIPTION_BUFFER_RATE=
      "metric.description.eventlistener.buffer.rate";
   private static final String METRIC_DESCRIPTION_BUFFER_FULL_COUNT=
      "metric.description.eventlistener.buffer.full.count";
   private static final String METRIC_DESCRIPTION_EVENT_COUNT=
      "metric.description.eventlistener.event.count";
   private static final String METRIC_DESCRIPTION_EVENT_RATE=
      "metric.description.eventlistener.event.rate";
   private static final String METRIC_DESCRIPTION_READ_COUNT=
      "metric.description.eventlistener.read.count";
   private static final String METRIC_DESCRIPTION_READ_RATE=
      "metric.description.eventlistener.read.rate";

   @PicoReference
   final Correlator correlator;
   /**
    * Passed to every reader the listeners create; stays 0 when the listener is disabled.
    */
   private int bufferSize;
   /**
    * Guarded by synchronizing on the set itself; the listener threads, shutdown and the query
    * methods all take this lock before touching it.
    */
   private final Set<BaseEventReader> readers;
   /**
    * Null when the listener is disabled, which is why addReader and shutdown test it before use.
    */
   protected IOThread ioThread;
   @PicoReference
   private final SafeStringSymbolTableGen symbolTable;
   /**
    * Shared by the socket and pipe listener threads and post-incremented, so reader thread names
    * are numbered from 1 across both kinds, e.g. event-reader-1 then event-reader-np-2.
    */
   private int nextReaderId=1;

   @PicoReference
   private final IMonitor monitor;
   @PicoReference
   private final TimeManager timeManager;
   @PicoReference
   private final IProbeLifeCycleListener probeDataPuller;
   /**
    * These stay null until the constructor gets past the disabled check; the null tests in
    * addReader, removeReader, getLoad and getTotalLoad depend on that.
    */
   private CompoundLongCounterMetric byteCounter=null,readCounter=null,
      bufferCounter=null,bufferFullCounter=null,eventCounter=null;
   private RateMetric eventCountRate=null;
   /**
    * Null when the property is missing or empty; otherwise the directory is created by the
    * constructor if absent.
    */
   protected String dataStreamLogDirectory;
   @PicoReference
   private final PropertiesUtil properties;
   @PicoReference
   private final PicoContainer pico;
   /** The port we are currently listening on for incoming socket probes */
   private final int port;
   /**
    * Null when the listener is disabled, which startService and shutdown use to skip the socket
    * side.
    */
   private SocketListener socketListener =null;
	private NamedPipeListener namedPipeListener=null;
	/**
	 * Stays false when the listener is disabled, so the pipe listener is never started or stopped
	 * in that case.
	 */
	private boolean namedPipesEnabled=false;
   @PicoReference
   public StreamEncoderFactoryMap streamEncoderFactoryMap;
   @PicoReference
   public StreamDecoderFactoryMap streamDecoderFactoryMap;
   @PicoReference
   public DeserializerFactoryMap deserializerFactoryMap;
   
   /**
    * Gets the correlator
    * @return the correlator
    */
   public Correlator getCorrelator()
   {
      return correlator;
   }
   
   /**
    * Creates a new EventListener with the given properties, symbol table,
    * time manager, and correlator. Listens on port
    * <code>event.port</code>, defaulting to 2612.
    * @param properties the properties to use
    * @param symbolTable the symbol table to use
    * @param tm the time manager to use
    * @param correlator the correlator to use
    */
   @PicoConstructor
   public EventListener(PropertiesUtil properties,
      GlobalSymbolTable symbolTable, TimeManager tm, Correlator correlator,
      IProbeLifeCycleListener probeDataPuller,IMonitor monitor,
      PicoContainer pico,
      StreamEncoderFactoryMap streamEncoderFactoryMap,
      StreamDecoderFactoryMap streamDecoderFactoryMap,
      DeserializerFactoryMap deserializerFactoryMap) throws IOException
   {
      this.symbolTable=symbolTable;
      this.timeManager=tm;
      this.correlator=correlator;
      this.probeDataPuller=probeDataPuller;
      this.monitor=monitor;
      this.properties=properties;
      this.pico=pico;
      // Read before the disabled check, so getPort reports the configured port even when nothing
      // listens on it.
      this.port=
      properties.getProperty("event.port", 2612);

	   this.streamEncoderFactoryMap = streamEncoderFactoryMap;
	   this.streamDecoderFactoryMap = streamDecoderFactoryMap;
	   this.deserializerFactoryMap = deserializerFactoryMap;
      // Created before the early return so connectedProbes, findProbe and closeProbe work on an
      // empty set when the listener is disabled.
      readers=new HashSet<BaseEventReader>();
      		
      if (properties.getProperty("probe.event.listener.disabled", false))
      {
      	return;
      }
   	socketListener=new SocketListener(streamEncoderFactoryMap,streamDecoderFactoryMap,
   	   deserializerFactoryMap);
   	namedPipeListener=new NamedPipeListener();
      ioThread=new IOThread();
      dataStreamLogDirectory=properties.getResolvedProperty("probe.event.stream.log.directory",
         null);
      // An empty value is treated the same as an unset property.
      if ("".equals(dataStreamLogDirectory))
      {
         dataStreamLogDirectory=null;
      }
      if (null!=dataStreamLogDirectory)
      {
         File dir=new File(dataStreamLogDirectory);
         // mkdirs also creates any missing parent directories.
         if (!dir.exists())
            dir.mkdirs();
      }
      bufferSize=properties.getProperty("probe.event.buffer.size",
         262144);
   	namedPipesEnabled=properties.getProperty("probe.event.named_pipes.enabled",false);

      // Each compound counter sums the per-reader metrics attached in addReader, and the
      // RateMetric wrapped around it turns that total into a per-second rate for the monitor.
      byteCounter=new CompoundLongCounterMetric("total incoming","bytes",
            resourceManager.getString(METRIC_DESCRIPTION_BYTE_COUNT));
      monitor.addMetric(this,byteCounter);
      monitor.addMetric(this,new RateMetric(byteCounter,resourceManager.getString(METRIC_DESCRIPTION_BYTE_RATE)));
      bufferCounter=new CompoundLongCounterMetric("total incoming","data blocks",
         resourceManager.getString(METRIC_DESCRIPTION_BUFFER_COUNT));
		monitor.addMetric(this,bufferCounter);
      monitor.addMetric(this,new RateMetric(bufferCounter,resourceManager.getString(METRIC_DESCRIPTION_BUFFER_RATE)));
      // Buffer-full occurrences are counted only; no rate metric is registered for them.
      bufferFullCounter=new CompoundLongCounterMetric("total times","buffer was full",
            resourceManager.getString(METRIC_DESCRIPTION_BUFFER_FULL_COUNT));
		monitor.addMetric(this,bufferFullCounter);
      eventCounter=new CompoundLongCounterMetric("total incoming","events",
            resourceManager.getString(METRIC_DESCRIPTION_EVENT_COUNT));
      monitor.addMetric(this,eventCounter);
      // Unlike the other rate metrics, the event rate is kept in a field because getLoad reads it.
      eventCountRate=new RateMetric(eventCounter,resourceManager.getString(METRIC_DESCRIPTION_EVENT_RATE));
      monitor.addMetric(this,eventCountRate);
      readCounter=new CompoundLongCounterMetric("total incoming","reads",
            resourceManager.getString(METRIC_DESCRIPTION_READ_COUNT));
      monitor.addMetric(this,readCounter);
      monitor.addMetric(this,new RateMetric(readCounter,resourceManager.getString(METRIC_DESCRIPTION_READ_RATE)));
   }

	/**
	 * Begins the background thread, listening for probe connections on the
	 * appropriate socket.
    * @throws IOException if an I/O error occurs
	 **/
	public void startService() throws IOException
	{
      // The socket listener's startService starts the IOThread and binds the server socket before
      // start launches the accept loop, so readers created by that loop can be registered for
      // non-blocking I/O.
      if (socketListener!=null)
      {
         socketListener.startService();
         socketListener.start("listener-socket");
      }
		// Tested on the flag rather than on null, since the pipe listener object exists whenever
		// the listener is enabled but only runs when named pipes are turned on.
		if(namedPipesEnabled)
		{
			namedPipeListener.startService();
			namedPipeListener.start("listener-pipe");
		}
	}

   /**
    * Shuts down the listener threads, all connected readers and the I/O thread.
    * @throws InterruptedException if the thread is interrupted while stopping
    */
   public void shutdown() throws InterruptedException
   {
      // Stopping both listeners first means no new reader is started while the existing ones are
      // being stopped.
      if (socketListener!=null)
         socketListener.stop(true);
		if(namedPipesEnabled)
			namedPipeListener.stop(true);
		synchronized(readers){
      	// The readers are copied into an array under the lock so the stop loop works on a snapshot
      	// rather than iterating the live set.
      	EventReader[] readersToClose=readers.toArray(new EventReader[readers.size()]);
         for (int i=0; i<readersToClose.length; i++)
      	{
         	readersToClose[i].stop(true);
      	}
		}// sync
      // The I/O thread is stopped last, after every reader it may be serving.
      if (ioThread!=null)
         ioThread.stop(true);
   }
   
   /**
    * Gets the data block processor for the given reader by registering its
    * probe with the correlator.
    * @param reader the reader to use
    * @return the data block processor
    */
   public IDataBlockProcessor getDataBlockProcessor(BaseEventReader reader)
   {
      // Logs the connection and registers the probe with the correlator together with the reader's
      // channel; the correlator's return value is the processor the reader uses.
      ProbeInfo probeInfo=reader.getProbeInfo();
      Loggers.EVENTLISTENER.info("probe "+probeInfo.getProbeName()+" on "+
         probeInfo.getProbeHostName()+" connected");
		return correlator.addProbe(probeInfo,reader.getChannel());
   }
   
   /**
    * Adds a new reader. Socket based readers are registered for non-blocking
    * I/O; the reader is added to the current list of readers.
    * @param reader the reader to add
    */
   public void addReader(BaseEventReader reader) throws IOException
   {
      ProbeInfo probeInfo=reader.getProbeInfo();
      // Only socket-based EventReader instances get metric wiring and non-blocking registration;
      // any other reader is just added to the set.
      if (reader instanceof EventReader)
      {
         EventReader socketBasedEventReader=(EventReader)reader;
			socketBasedEventReader.addMetrics(monitor);
         // Each counter is checked for null because the constructor leaves them all unset when the
         // listener is disabled.
         if (byteCounter!=null)
            byteCounter.addMetric(socketBasedEventReader.eventChannel.getByteMetric());
         if (readCounter!=null)
            readCounter.addMetric(socketBasedEventReader.eventChannel.getReadMetric());
         if (eventCounter!=null)
            eventCounter.addMetric(socketBasedEventReader.eventChannel.getEventMetric());
         if (bufferCounter!=null)
            bufferCounter.addMetric(socketBasedEventReader.eventChannel.getBufferMetric());
         if (bufferFullCounter!=null)
            bufferFullCounter.addMetric(socketBasedEventReader.bufferFullCountMetric);
         // The reader is switched to non-blocking mode before it is handed to the shared I/O
         // thread.
         socketBasedEventReader.configureBlocking(false);
         if (ioThread!=null)
            ioThread.registerReaderForNBIO(socketBasedEventReader);
      }
      synchronized (readers)
      {
         readers.add(reader);
      }
		// Readers that handle data-pull registration themselves skip the probe data puller;
		// removeReader uses the same test to decide whether to stop time management.
		if(!reader.isRegisteringForDataPulls())
      	probeDataPuller.addProbe(probeInfo);
   }
   
   void removeReader(BaseEventReader reader)
   {
      boolean readerExisted;
      synchronized(readers)
      {
         // remove reports whether the reader was present, so only the first call for a reader
         // performs the cleanup and a repeated call does nothing.
         readerExisted=readers.remove(reader);
      }
      if (readerExisted)
      {
         Loggers.EVENTLISTENER.info("probe "+reader.getProbeName()+" disconnected");
         try{
            if(reader instanceof EventReader)
            {
               // Socket readers are taken off the shared I/O thread; an IOException from this step
               // is ignored so the remaining cleanup still runs.
               ioThread.removeReader((EventReader)reader);
            }
         }catch(IOException ioe){}
         ProbeInfo probeInfo=reader.getProbeInfo();
			if(!reader.isRegisteringForDataPulls())
         	timeManager.stopManagingTime(probeInfo.timeInfo);
         if (reader instanceof EventReader)
         {
            EventReader eventReader=(EventReader)reader;
         	// Metric cleanup runs only when the channel's event count exists, and removes every
         	// metric addReader attached plus any the monitor holds for this probe.
         	if(eventReader.eventChannel.eventCount!=null)
         	{
                if (null!=eventReader.bufferFullCountMetric)
                    bufferFullCounter.removeMetric(eventReader.bufferFullCountMetric);
                eventReader.removeMetrics(monitor);
            	if (byteCounter!=null)
               	byteCounter.removeMetric(eventReader.eventChannel.getByteMetric());
            	if (readCounter!=null)
               	readCounter.removeMetric(eventReader.eventChannel.getReadMetric());
            	if (eventCounter!=null)
               	eventCounter.removeMetric(eventReader.eventChannel.getEventMetric());
            	if (bufferCounter!=null)
               	bufferCounter.removeMetric(eventReader.eventChannel.getBufferMetric());
            	monitor.removeAllMetrics(eventReader.getProbeInfo());
         	}
         }
      }
   }
   
	/**
	 * Name under which the monitor groups the metrics this class registers with itself as
	 * provider.
	 */
	public String getMetricProviderName()
	{
		return "EventListener";
	}

   TimeManager getTimeManager()
	{
		return timeManager;
	}
   
   IProbeLifeCycleListener getProbeDataPuller(){return probeDataPuller;}

   /**
    * Gets the list of currently connected probes from all the readers.
    * @return the list of connected probes
    */
   public List<ProbeInfo> connectedProbes()
   {
      List<ProbeInfo> returnList;
      synchronized (readers)
      {
         // The list is filled under the lock and returned as a separate snapshot, so later
         // connects and disconnects do not change what the caller holds.
         returnList=new ArrayList<ProbeInfo>(readers.size());
         Iterator<BaseEventReader> iterator=readers.iterator();
         while (iterator.hasNext())
         {
            returnList.add(iterator.next().getProbeInfo());
         }
      }
      return returnList;
   }

   /**
    * Finds a probe by probe name and host name. The probe name match
    * must be exact. The find is case-insensitive for the host name.
    * @param probeName the probe name to use for the search
    * @param hostName the probe host name to use for the search
    * @return the probe info found, or null if no matching probe is found
    */
   public ProbeInfo findProbe(String probeName,String hostName)
   {
      synchronized (readers)
      {
         Iterator<BaseEventReader> iterator=readers.iterator();
         BaseEventReader reader;
         while (iterator.hasNext())
         {
            reader=iterator.next();
            // The probe name must match exactly while the host name ignores case; the first match
            // in HashSet iteration order is returned, so with duplicates which one wins is
            // unspecified.
            if (reader.getProbeInfo().getProbeName().equals(probeName)
               && reader.getProbeInfo().getProbeHostName().equalsIgnoreCase(hostName))
            {
               return reader.getProbeInfo();
            }
         }
      }
      return null;
   }

   /**
    * Closes a probe with the given probe name.
    * @param probeName the name of the probe to close
    * @return true if a probe was found with a matching name, false otherwise
    */
   public boolean closeProbe(String probeName)
   {
      synchronized (readers)
      {
         Iterator<BaseEventReader> iterator=readers.iterator();
         BaseEventReader reader;
         while (iterator.hasNext())
         {
            reader=iterator.next();
            // Only the probe name is compared and the host is ignored, so when several hosts run a
            // probe with that name only the first reader found is closed.
            if (reader.getProbeInfo().getProbeName().equals(probeName))
            {
               reader.closeChannel();
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Gets the recent event rate for this EC in events/sec.
    * @return the current event rate
    */
   public int getLoad()
   {
      // The rate is truncated to an int, e.g. 1234.9 events/sec gives 1234; returns 0 when the
      // listener is disabled and the rate metric was never created.
      return (eventCountRate!=null)?(int)eventCountRate.doubleValue():0;
   }

   /**
    * Gets the current total count of events this class has processed.
    * @return the total event count
    */
   public long getTotalLoad()
   {
      // Returns 0 when the listener is disabled and the counter was never created.
      return (eventCounter!=null)?eventCounter.longValue():0;
   }

   /**
    * Gets the port this class is currently listening on.
    * @return the current port
    */
   public int getPort()
   {
      return port;
   }
   
   /**
    * Accept loop for TCP probes; each pass of implRun accepts one connection and starts a
    * socket-based EventReader for it.
    */
   private class SocketListener extends StateRunnable{
      private ServerSocketChannel serverSocket;
      private StreamEncoderFactoryMap streamEncoderFactoryMap;
      private StreamDecoderFactoryMap streamDecoderFactoryMap;
      private DeserializerFactoryMap deserializerFactoryMap;
      
      public SocketListener(StreamEncoderFactoryMap streamEncoderFactoryMap,
         StreamDecoderFactoryMap streamDecoderFactoryMap,
         DeserializerFactoryMap deserializerFactoryMap)
      {
         this.streamEncoderFactoryMap = streamEncoderFactoryMap;
         this.streamDecoderFactoryMap = streamDecoderFactoryMap;
         this.deserializerFactoryMap = deserializerFactoryMap;
      }
      
      public void startService() throws IOException
      {
         InetSocketAddress address;
         // The receive buffer is set on the server socket before bind, since per the Java socket
         // API a size above 64K must be set before binding to apply to accepted connections.
         int receiveBuffer=properties.getProperty("socket.receive.buffer",
             262144);
         // The shared I/O thread is started here, so it only runs when the socket listener starts.
         ioThread.start("EventReader");
         String hostname=properties.getProperty("event.hostname","");
         // An empty event.hostname binds to the wildcard address on every interface; otherwise
         // only the named host's address is bound.
         if (hostname.length()==0)
         {
            address=new InetSocketAddress(port);
         }
         else
         {
            address=new InetSocketAddress(hostname,port);
         }
         serverSocket=ServerSocketChannel.open();
         serverSocket.socket().setReceiveBufferSize(receiveBuffer);
         serverSocket.socket().bind(address);
         Loggers.EVENTLISTENER.info(
            "Listening on "+serverSocket.socket().getLocalSocketAddress());
      }

      /**
       * Returns true on every path, so an accept error is logged and the next call tries again.
       */
      protected boolean implRun()
      {
         try{
            SocketChannel socket=serverSocket.accept();
            // Connections that arrive while unsynchronized time operations are not allowed are
            // closed straight away instead of getting a reader.
            if (timeManager.allowUnsynchedTimeOperations())
            {
                EventReader reader=new EventReader(EventListener.this,socket,
                    bufferSize,symbolTable,
                    properties,pico, 
                    streamEncoderFactoryMap, streamDecoderFactoryMap,
                    deserializerFactoryMap);
                reader.start("event-reader-"+nextReaderId++);
            }
            else
            {
               socket.close();
            }
         }catch(ClosedByInterruptException cbie)
         {
            // do nothing, this is a normal event
            return true;
         }catch(IOException ioe)
         {
            Loggers.EVENTLISTENER.log(2,
               "error accepting connection",ioe);
         }
         return true;
      }

      /**
       * Closing the server socket ends the accept loop's use of it; the field is cleared only if
       * the close succeeds.
       */
      public void implStop()
      {
         try{
            serverSocket.close();
            serverSocket=null;
         }catch(IOException ioe){
            Loggers.EVENTLISTENER.log(2,
               "error closing accept socket",ioe);
         }
      }
   }
	
	/**
	 * Accept loop for named pipe probes; each pass of implRun creates one pipe instance, waits for
	 * a client and starts a NamedPipeEventReader on the handle.
	 */
	private class NamedPipeListener extends StateRunnable
	{
		/**
		 * These defaults are replaced from properties in startService.
		 */
		String pipeName="\\\\.\\pipe\\HPDiagnosticsEC";
		int maxPipeBufferSize=262144;

		public NamedPipeListener()
		{
		}

		public void startService() throws IOException
		{
			pipeName=properties.getProperty("probe.event.named_pipe.name",
					"\\\\.\\pipe\\HPDiagnosticsEC");
			// The size property is read as a long and narrowed to int for the native call.
			maxPipeBufferSize=(int)properties.getSizeProperty(
					"event.named_pipe.pipe_buffer_size",
					262144L);
		}
	
		protected boolean implRun(){
			// A fresh pipe instance is created on each pass, so every connected client keeps its
			// own handle and the next client connects to a new instance.
			int hPipe=NPNative.createNamedPipe(pipeName,3,
					6,255,
					0,maxPipeBufferSize,0,0);
			if(-1==hPipe){
				Loggers.EVENTLISTENER.severe("Unable to create pipe "+pipeName+
					". Err="+NPNative.getLastError());
				// Returning false here, unlike every other path, signals that the pipe could not
				// be created at all.
				return false;
			}
			Loggers.EVENTLISTENER.info("Created new pipe: "+pipeName+":"+hPipe);
			// When the client connects, the handle is passed to a new reader, or closed if time
			// sync is still required.
			if(NPNative.connectNamedPipe(hPipe,null)){
				Loggers.EVENTLISTENER.debug("Client connected to pipe: "+pipeName+":"+hPipe);
				if(timeManager.allowUnsynchedTimeOperations()){
					NamedPipeEventReader reader=new NamedPipeEventReader(EventListener.this,hPipe,
						bufferSize,symbolTable,properties,pico);
					reader.start("event-reader-np-"+nextReaderId++);
				}else{
					Loggers.EVENTLISTENER.info("Requiring time sync... closing "+
						pipeName+":"+hPipe);
					NPNative.closeHandle(hPipe);
				}
				return true;
			}
			Loggers.EVENTLISTENER.warning(
				"ConnectPipe failed for "+pipeName+":"+hPipe+
				". Err="+NPNative.getLastError());
			// The handle of a failed connect is closed so the next pass starts over with a new
			// pipe instance.
			NPNative.closeHandle(hPipe);
			return true;    // keep trying
		}
      
      /**
       * Stopping the pipe listener only logs; unlike the socket listener, there is no listening
       * handle kept in a field to close.
       */
      public void implStop()
      {
         Loggers.EVENTLISTENER.info("Stopping named pipe listener");
      }
	}
}
