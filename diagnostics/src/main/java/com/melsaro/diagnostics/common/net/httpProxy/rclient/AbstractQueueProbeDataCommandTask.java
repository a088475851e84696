package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableTokenizer;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.stream.StreamEncoder;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactory;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.common.net.httpProxy.rclient.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used for sending data from a sender queue up to the server.
 * <br/>
 * <br/>
 * A few methods need to be overridden to provide proper paths and querystrings.
 * <ul>
 * <li>{@link #getReplyUrlBase()}</li>
 * <li>{@link #getQuery} </li>
 * <li>{@link #getQueueName} </li>
 * </ul>
 * 
 * <p/>
 * Data in the queue is flushed at fixed intervals and then encoded and sent
 * to the server for processing.
 */
public abstract class AbstractQueueProbeDataCommandTask extends ProbeDataCommandTask implements IComputableCommandTask {
    /**
     * Delay used when the subclass's interval property is not set; the unit is whatever the base
     * task's scheduler applies.
     */
    public static int DEFAULT_INTERVAL = 50;
    /**
     * Default cap on packets per round; -1 is passed through unchanged and is not interpreted in
     * this class.
     */
    public static int DEFAULT_MAX_PACKETS_TO_SEND = -1;
    protected static final String QUERY = "";

    protected final Lock lock = new ReentrantLock();
    protected int maxPacketsToSend = DEFAULT_MAX_PACKETS_TO_SEND;

    public AbstractQueueProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        super(props, icsm);
        // Calls abstract methods from the constructor, so subclass overrides run before subclass
        // fields are initialised; they must return constants.
        maxPacketsToSend = props.getProperty(geMaxPacketsToSendPropertyName(), getDefaultMaxPacketsToSend());
    }

    /**
     * @return the default delay interval.
     */
    @Override
    protected int getDefaultInterval() {
        return DEFAULT_INTERVAL;
    }

    /**
     * @return an empty String as no arguments to this call
     */
    @Override
    protected String getQuery() {
        return QUERY;
    }

    /**
     * @return maximum number of objects to be sent in one round.
     */
    protected int getDefaultMaxPacketsToSend() {
        return DEFAULT_MAX_PACKETS_TO_SEND;
    }

    /**
     * @return the maximum number of packets to be sent in one round
     */
    @Override
    public int getMaxPacketsToSend() {
        return maxPacketsToSend;
    }

    @Override
    public ResponseToRemote computeResponseToRemote(IComputableCommandTaskContext commandTaskContext) {
        // Non-blocking on purpose: a caller that loses the race gets null instead of waiting, so
        // the same queues are never flushed twice concurrently.
        if (!lock.tryLock()) {
            //other thread is producing the result, just return null for this walk
            return null;
        }
        try {
            List<Object> flushResult = new ArrayList<Object>();
            final IFlushableQueueManager flushableQueueManager = commandTaskContext.getFlushableQueueManager();
            final IFlushableQueue.FlushableQueueName queueName = getQueueName();
            long lostEvents = 0;
            // Every queue registered under this name is drained into one list, so a single
            // response carries events from all of them.
            for (IFlushableQueue queue : flushableQueueManager.getFlushableQueues(queueName)) {
                flushResult.addAll(queue.flush());
                // Lost-event counts are summed across queues; the log line fires only when at
                // least one event was dropped.
                lostEvents += queue.getLostEventsBetweenEffectiveFlush();
            }
            if (lostEvents > 0) {
                LoggerManager.info(getClass().getName(), lostEvents + " " + queueName + " events has been lost, now preparing to send " + flushResult.size() + " events.");
            }

            IOnlineCacheTrace tracer = commandTaskContext.getOnlineCacheTrace();
            if (tracer != null) {
                Date currentTime = new Date();
                if (!flushResult.isEmpty()) {
                    // Logging happens only when there is something to send; an empty flush writes
                    // nothing to the trace.
                    commandTaskContext.getOnlineCacheTrace().println(currentTime + " Sending " + queueName + " events: sending " + flushResult.size() + " events with the following SR IDs: '" + Utils.retrieveSrIds(flushResult) + "'");
                    if (tracer.isFullTrace()) {
                        for (Object object : flushResult) {
                            if (object instanceof ITreeNode) {
                                tracer.println(queueName + " event: ");
                                ((ITreeNode) object).debugDumpTree(tracer.getOnlineCacheTrace(), tracer.isFullTrace());
                            } else {
                                tracer.println(queueName + " event: " + object);
                            }
                        }
                    }
                }
            }
            // An empty flush yields null, so no request is built and no empty body is sent.
            if (flushResult.isEmpty()) {
                return null;
            }
            
            final ResponseToRemote remote;
            
            try {
            	//Encode the flushed events for the response.
            	StreamEncoding streamEncoding = getStreamEncoding();
            	HttpResultHeader response = new HttpResultHeader(200, command);

            	// Encoding runs after the flush, so if it throws, the flushed events are already
            	// out of their queues and only logged here.
            	ByteArrayInputStream bais = streamEncode(flushResult, streamEncoding, commandTaskContext);
            	
            	if (tracer != null) {
            		tracer.println("Succeeded to serialize messages for the following SRs from " + queueName + " queue: '" + Utils.retrieveSrIds(flushResult) + "'");
            	}
            	
            	remote = new ResponseToRemote(response, commandTaskContext.getDescriber(), bais, streamEncoding, command);
            } catch (Throwable ex) {
            	LoggerManager.severe(getClass().getName(), "Cannot encode " + queueName + " flushed messages [size of " + flushResult.size() + "]", ex);
            	return null;
            }

            return remote;
        } finally {
            // Released only on the path where tryLock succeeded; the early null return above never
            // reaches this try.
            lock.unlock();
        }
    }
    
    /**
     * A null encoding selects the binary IWritable path; any other value is looked up in the
     * context's encoder factory map.
     */
    public ByteArrayInputStream streamEncode(List<Object> flushResult, StreamEncoding streamEncoding, IComputableCommandTaskContext commandTaskContext) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	//serialize
    	//for binary encoding do like this:
    	if (streamEncoding == null) {
    		DataOutputStream dos = new DataOutputStream(baos);
    		IWritable.DataOut output = new IWritable.DataOut.Impl(dos, new WritableTokenizer.Impl());
    		for (Object object : flushResult) {
    			// On the binary path every flushed object must implement IWritable, or the cast
    			// throws ClassCastException, which the caller logs.
    			IWritable writable = (IWritable) object;
                WritableReader wr = new WritableReader(writable);
                wr.write(output);
            }
    	} else {
    		//for other encodings use the registered stream encoder
    		StreamEncoderFactoryMap streamEncoderFactoryMap = commandTaskContext.getStreamEncoderFactoryMap();
    		StreamEncoderFactory streamEncoderFactory = streamEncoderFactoryMap.getService(streamEncoding);
    		StreamEncoder streamEncoder = streamEncoderFactory.createAdapter(baos);
    		
    		streamEncoder.encodeAndFinish(flushResult);
    	}
    	
    	// The whole payload is buffered in memory and returned as a fresh input stream over the
    	// bytes.
    	baos.flush();
    	byte[] serializationOutput = baos.toByteArray();

    	return new ByteArrayInputStream(serializationOutput);
    }   
    
    /**
     * @return the path base for this task to hit on the server
     */
    @Override
    public abstract String getReplyUrlBase();

    /**
     * Create a HttpCommand object that doesn't support chunking.
     * 
     * {@inheritDoc} 
     */
    @Override
    protected HttpCommand createHttpCommand(String query, String requestMethod, byte[] requestBody, Map<String, String> fields) {
        // Chunking is switched off for every request this task builds, whatever the subclass.
        return new HttpCommand(query, requestMethod, requestBody, fields) {
            @Override
            public boolean supportsChunking() {
                return false;
            }
        };
    }

    /**
     * @return the queue name to be flushed
     */
    public abstract IFlushableQueue.FlushableQueueName getQueueName();
    
    /**
     * @return the property name to decide the max packets to send 
     */
    protected abstract String geMaxPacketsToSendPropertyName();
    
    /**
     * @return default method for streaming object to output
     */
    protected abstract StreamEncoding getStreamEncoding();
}
