/*
 * Brokers commands between local callers and remote clients that reach this server over reverse
 * HTTP connections. A caller publishes a command and its waiter in two registries. A remote client
 * polling through waitForCommand checks out a command for its oid. Each later reply part passed to
 * processReply is streamed into one HandleExecutor, whose pooled thread runs the caller's result
 * handler and then wakes the waiting caller. A map from oid to last-contact time is refreshed on
 * polls and replies, purged on a schedule, and read by hasConnectionTo.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rserver;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.CollectionMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.MapMetric;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.httpProxy.AbstractProxyHandler;
import com.melsaro.diagnostics.common.net.httpProxy.CommandMessage;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.ResponseMessage;
import com.melsaro.diagnostics.common.net.httpProxy.api.AsyncResult;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseCommand;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.HttpCommandExecutor;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Request;

public class ReverseExecutionManager implements com.melsaro.diagnostics.common.net.httpProxy.api.ReverseExecutionManager {
	
	public static final String RHTTP_ROOT = "rhttp";
	
	private static final int CHUNK_SIZE = 64*1024;
	
	/**
	 * maxHoldTime bounds how long a polling client is held in waitForCommand. maxRequestWaitTime
	 * bounds the blocking caller wait and each sendStream push of reply data.
	 */
	private final long maxHoldTime, maxRequestWaitTime;
	/**
	 * Commands not yet picked up by a polling client, keyed by destination oid.
	 */
	private final OpenWaiterList<String, ResponseMessage, IncomingWaiter> unassignedResponseWaiters = new OpenWaiterList<String, ResponseMessage, IncomingWaiter>();
	/**
	 * Polling clients currently held, keyed by CommandWaiter.getUniqueId(); guarded by
	 * synchronizing on the map itself.
	 */
	private final HashMap<String,CommandWaiter> openCommandWaiters = new HashMap<String,CommandWaiter>();
	/**
	 * Commands awaiting or receiving a reply, keyed by the command's unique id.
	 */
	private final OpenWaiterList<Long, HttpResultHeader, ResponseWaiter> openResponseWaiters = new OpenWaiterList<Long, HttpResultHeader, ResponseWaiter>();
	/**
	 * Runs HandleExecutors, with at most 100 pool threads.
	 */
	private final PooledExecutor asyncReplyExecutor = new PooledExecutor(100);

	{
		// With all threads busy, execute blocks the submitting thread instead of rejecting the
		// task; idle threads exit after 3000 ms.
		asyncReplyExecutor.waitWhenBlocked();
		asyncReplyExecutor.setKeepAliveTime(3000);
		asyncReplyExecutor.setThreadFactory(new ThreadFactory() {
		    public Thread newThread(Runnable command) {
		    	return new Thread(command, "RHTTP reply executor");
		    }
		});
	}

    static final String MAX_HOLD_PROPERTY_NAME = "rhttp.max_hold";
    static final String MAX_REQUEST_WAIT_PROPERTY_NAME = "rhttp.max_request_wait";
    static final String PURGE_FREQUENCY_PROPERTY_NAME = "rhttp.cache_check_frequency";
    static final String PURGE_INACTIVE_PROPERTY_NAME = "rhttp.cache_timeout";
	
    private final IJettyWebServer webServer;
	
	public ReverseExecutionManager(PropertiesUtil properties, IJettyWebServer webServer, IMonitor monitor) {
		availableConns = new HashMap<String,Long>();
		this.webServer = webServer;
		// Clamped to at least one second; the default is one minute.
		this.maxHoldTime = Math.max(1000L /*1 sec*/, properties.getTimeDurationProperty(MAX_HOLD_PROPERTY_NAME, 60000L /*1 min*/));
		// Negative values become 0; the default is 30 seconds.
		this.maxRequestWaitTime = Math.max(0, properties.getTimeDurationProperty(MAX_REQUEST_WAIT_PROPERTY_NAME, 30000L /* 30 sec */));
		// Never shorter than maxHoldTime, and defaults to five holds; e.g. a 60000 ms hold gives
		// 300000 ms, so an oid stays available across several idle polls.
		this.maxTimeOutValue = Math.max(maxHoldTime, properties.getTimeDurationProperty(PURGE_INACTIVE_PROPERTY_NAME, 5*maxHoldTime));
		// Converted from milliseconds to whole seconds for the scheduler, e.g. 60000 gives 60;
		// values under 1000 truncate to 0.
		int runFrequency = (int)(properties.getTimeDurationProperty(PURGE_FREQUENCY_PROPERTY_NAME, 60000L)/1000);
		InfrequentEventScheduler.getSharedInstance().addEvent(new Runnable() {
			public void run() {
				long currentTime = System.currentTimeMillis();
				synchronized (availableConns) {
					Iterator<Map.Entry<String,Long>> itr = availableConns.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry<String,Long> entry = itr.next();
						// Uses the same staleness test as hasConnectionTo, so purging only removes
						// entries that already report as unavailable.
						if (entry.getValue() + maxTimeOutValue < currentTime) {
							itr.remove();
						}
					}
				}
			}
		}, runFrequency);
		RhttpStatistics.register(monitor);
        // The metrics are given the live map and collections, not copies.
        monitor.addMetric(RhttpStatistics.METRIC_PROVIDER, new MapMetric("Idle", "connections", "", openCommandWaiters));
        monitor.addMetric(RhttpStatistics.METRIC_PROVIDER, new CollectionMetric("Active", "commands", "", openResponseWaiters.getCollectionForMonitoring()));
        monitor.addMetric(RhttpStatistics.METRIC_PROVIDER, new CollectionMetric("Queued", "commands", "", unassignedResponseWaiters.getCollectionForMonitoring()));
	}
	
	/**
	 * Gets the base URL for sending commands via this connection, to be passed to
	 * the reverse client in order to initiate an outgoing connection back to this
	 * URL.
	 * <P>
	 * <B>Note</B>, this method will only work properly if jetty has been started
	 * with a fixed port.
	 * 
	 * @return Returns the base URL of the reverse connection
	 */
	public String getReverseURL() throws IOException {
		if (!webServer.isInitialized())
			throw new IOException("Unable to construct reverse URL, webserver not initialized yet.");

		return new StringBuilder()
			.append(webServer.getProtocol())
			.append("://localhost:")
			.append(webServer.getPort())
			.append("/")
			.append(RHTTP_ROOT)
			.append("/out/")
			.toString();
	}
	
	public long getMaxRequestWaitTime() {
		return maxRequestWaitTime;
	}
	
	public ReverseCommand createCommand(String oid, String query, String requestMethod, byte[] requestBody, HashMap<String,String> fields) {
		return new CommandMessage(oid, query, requestMethod, requestBody, fields);
	}
	
	public HashMap<String,String> getFieldsFromRequest(Request originatingRequest) {
		return AbstractProxyHandler.getFieldsFromRequest(originatingRequest);
	}
	
	/**
	 * The wrapper's finalizer closes the result if the caller never does.
	 */
	public AsyncResult executeAsyncCommand(ReverseCommand commandMsg, HttpResultHandler responseHandler) {
		AsyncResult origResult = executeCommand__internal(commandMsg, responseHandler);
		return new FinalizerProtectedAsyncResultWrapper(origResult);
	}
	
	/**
	 * Executes the given command via the reverse connection, passing the response
	 * from the connection to the {@link HttpResultHandler}, which is responsible
	 * for loading the response from the given {@link InputStream}. Blocks until
	 * the result is ready, or the configured maximum request wait time has passed.
	 */
	public void executeCommand(ReverseCommand commandMsg, HttpResultHandler responseHandler) {
		AsyncResult origResult = executeCommand__internal(commandMsg, responseHandler);
		// A single bounded wait; waitForCompletion closes the result itself, so the close below
		// only repeats the unpublish.
		origResult.waitForCompletion(maxRequestWaitTime);
		origResult.close();
	}

	/**
	 * Registers the command in both registries and returns a handle whose wait and close act on
	 * those same two waiters.
	 */
	private AsyncResult executeCommand__internal(ReverseCommand commandMsg, HttpResultHandler responseHandler) {
		if (commandMsg == null) throw new NullPointerException();
		// Throws ClassCastException unless the command is a CommandMessage, as createCommand
		// produces.
		final ResponseWaiter responseWaiter = new ResponseWaiter((CommandMessage)commandMsg, responseHandler);
		final IncomingWaiter incomingWaiter = new IncomingWaiter(responseWaiter);
		if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+((CommandMessage)commandMsg).getUniqueId()+" publishing request: " + commandMsg);
		// Publishing under the waiter's lock makes runHandle and the locked part of processReply
		// wait until both registrations are done.
		synchronized (responseWaiter) {  
			openResponseWaiters.publishWaiter(responseWaiter);
			synchronized (incomingWaiter) {
				unassignedResponseWaiters.publishWaiter(incomingWaiter);
			}
		}
		return new AsyncResult() {
			boolean closed = false;
			// Closes after any wait, so this handle supports one wait; returns true when the final
			// header is not an error.
			public boolean waitForCompletion(long maxWaitTime) {
				synchronized (responseWaiter) {
					if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+((CommandMessage)commandMsg).getUniqueId()+" waiting for result");
					responseWaiter.waitForResult(System.currentTimeMillis(), maxWaitTime);
					if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+((CommandMessage)commandMsg).getUniqueId()+" wait completed: "+responseWaiter.result);
				}
				close();
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+((CommandMessage)commandMsg).getUniqueId()+" closed");
				return !responseWaiter.result.isError();
			}

			public ReverseCommand getCommand() {
				return commandMsg;
			}
			// After this, a late reply finds no response waiter and is answered 504 by
			// processReply, and polling clients can no longer check out the command.
			public void close() {
				closed = true;
				synchronized (responseWaiter) {
					openResponseWaiters.unpublishWaiter(responseWaiter);
				}
				synchronized (incomingWaiter) {
					unassignedResponseWaiters.unpublishWaiter(incomingWaiter);
				}
			}
			public boolean isClosed() {
				return closed;
			}
		};
	}
	
	/** Allows a combination of waits with fewer thread blocks. */
    public boolean waitForAll(List<AsyncResult> asyncs, long maxWaitTime) {
    	// One shared deadline: with 10000 ms given and a first wait taking 4000 ms, the next wait
    	// gets about 6000 ms.
    	long expectedEndTime = System.currentTimeMillis() + maxWaitTime;
    	boolean result = true;
    	// Keeps going after a failure, so every result is still waited on and therefore closed.
    	for (AsyncResult ar : asyncs) {
       	    if (!ar.waitForCompletion(expectedEndTime - System.currentTimeMillis()))
       	    	result = false;
    	}
    	return result;
    }

    /**
     * Mutable holder that the anonymous handlers fill, since they can only capture final locals.
     */
    static class Result<REF> { REF result = null; Throwable error = null; String errorString = "";	}
	public byte[] executeByteArrayCommand(ReverseCommand commandMsg) throws IOException {
		final Result<byte[]> ref = new Result<byte[]>();
		HttpResultHandler responseHandler = new HttpResultHandler() {
			public void handle(HttpResultHeader response, HasState describer, InputStream is) throws IOException {
				// An error header is kept only as text; result stays null, so the call below ends
				// in an IOException.
				if (response.isError())
					ref.errorString = response.toString();
				else
					try {
						describer.setCurrentState("Loading response into RAM");
						ref.result = response.loadEntireResponseContent(is);
						describer.setCurrentState("Handler done");
					} catch (IOException ioe) {
						ref.error = ioe;
						// Rethrown so runHandle also records it as the waiter's handleError.
						throw ioe;
					}
			}
		};
		executeCommand(commandMsg, responseHandler);
		// Null covers error replies, handler failures and replies that never arrived; in the last
		// case both errorString and error are empty, so the message is blank.
		if (ref.result != null)
			return ref.result;
		else
			throw new IOException(ref.errorString + (ref.error == null ? "" : " : " + ref.error));
	}


	/**
	 * Same flow as executeByteArrayCommand, but the body is deserialized into an object instead of
	 * loaded as bytes.
	 */
	public Object executeSerializedObjectCommand(ReverseCommand commandMsg) throws IOException {
		final Result<Object> ref = new Result<Object>();
		HttpResultHandler responseHandler = new HttpResultHandler() {
			public void handle(HttpResultHeader response, HasState describer, InputStream is) throws IOException {
				if (response.isError())
					ref.errorString = response.toString();
				else
					try {
						describer.setCurrentState("Deserializing response");
						ref.result = response.deserializeResponseContent(is);
						describer.setCurrentState("Handler done");
					} catch (IOException ioe) {
						ref.error = ioe;
						throw ioe;
					}
			}
		};
		executeCommand(commandMsg, responseHandler);
		if (ref.result != null)
			return ref.result;
		else
			throw new IOException(ref.errorString + (ref.error == null ? "" : " : " + ref.error));
	}


	/**
	 * Entry point for a reply part posted by a remote client; the returned message tells that
	 * client whether the part was accepted (202) or dropped (504, or 500 for unexpected
	 * exceptions).
	 */
	public ResponseMessage processReply(ResponseMessage response) {
		long uniqueId = response.getUniqueId();
		if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" processReply starting");
		try {
			// The second argument is true when this is the last part of the reply.
			ResponseWaiter waiter = openResponseWaiters.openResponseWaiter(uniqueId, !response.moreResponsesFollow());
			// No waiter means the caller already closed its result or the id is unknown.
			if (waiter == null) {  // too slow or unknown
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" reply was too slow (no waiter)");
				RhttpStatistics.tooSlowReplies.increment();
				ensureWaiterUnpublished(response, uniqueId);
				return new ResponseMessage(uniqueId, 504, "Replied too slow");
			}
			
			// Handle common oid
			updateAvailability(waiter.command.getDestinationOid());
			
			/* NOW WE SYNCHRONIZE */
			HandleExecutor he;
	    	// Unlocked fast path through the volatile field; later parts of a multi-part reply
	    	// usually take it.
	    	if (waiter.inProgressExecutor != null)
				he = waiter.inProgressExecutor;
	    	else {
				// Checked again under the lock, so two racing parts create only one HandleExecutor
				// per waiter.
				synchronized (waiter) {
					// A result means the handler already finished, or the wait already ended, so
					// this data has nowhere to go.
					if (waiter.result != null) {
						// too late
						if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" replied too slow");
						RhttpStatistics.tooSlowReplies.increment();
						ensureWaiterUnpublished(response, uniqueId);
						return new ResponseMessage(uniqueId, 504, "Replied too slow");
					}
					if (waiter.inProgressExecutor == null) {
						he = new HandleExecutor(new HttpResultHeader(response.getResponseCode(), response.getResponseHeaders(), waiter.command), waiter);
						waiter.inProgressExecutor = he;
						// May block until a pool thread is free, because of waitWhenBlocked.
						asyncReplyExecutor.execute(he);
						if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" created new inProgressExecutor");
					} else {
						he = waiter.inProgressExecutor;
						if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" re-using inProgressExecutor");
					}
				}
			}

			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" stream copy starting");
		    byte[] responseBody = response.getResponseBody();
		    // A missing body is treated as empty, with a warning throttled to once an hour per
		    // message.
		    if(null == responseBody) {
		        // TODO: need to verify the response is supposed to be blank.
		        //  For now just adjust body so we don't throw NPE below.
		    	responseBody = new byte[0];
		        String msg = "Adjusting response message with no body: " + waiter.command;
		        InfrequentLogger.getInfrequentLogger(Loggers.RHTTP, msg, null, InfrequentLogger.HOURLY).warning(msg);
		    }
			// Feeds this part into the handler's stream, waiting up to maxRequestWaitTime; the
			// last argument marks the final part. A false return is reported to the client as too
			// slow.
			if (he.is.sendStream(new ByteArrayInputStream(responseBody), maxRequestWaitTime, !response.moreResponsesFollow())) {
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" stream copy complete");
				RhttpStatistics.acceptedReplies.increment();
				return new ResponseMessage(uniqueId, 202, "Accepted");
			} else {
				RhttpStatistics.tooSlowReplies.increment();
				ensureWaiterUnpublished(response, uniqueId);
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" _504 Replied too slow (stream closed)");
				return new ResponseMessage(uniqueId, 504, "Replied too slow (stream closed)");
			}
		} catch (InterruptedException e) {
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" exception - " + e);
			RhttpStatistics.interruptedReplies.increment();
			ensureWaiterUnpublished(response, uniqueId);
			return new ResponseMessage(uniqueId, 504, "Interrupted during processing");
		} catch (IOException e) {
			Loggers.RHTTP.debug("Handling: " + response + ":" + e);
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" exception - " + e);
			RhttpStatistics.ioExceptionReplies.increment();
			ensureWaiterUnpublished(response, uniqueId);
			String msg = "IOException during processing: " + e.toString();
			InfrequentLogger.getInfrequentLogger(Loggers.RHTTP, msg, null, InfrequentLogger.HOURLY).warning(msg);
			return new ResponseMessage(uniqueId, 504, "IOException during processing: " + e.toString());
		} catch (Exception e) {
			Loggers.RHTTP.warning("Exception handling " + response + ":" + e, e);
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+uniqueId+" exception - " + e);
			RhttpStatistics.generalExceptionReplies.increment();
			ensureWaiterUnpublished(response, uniqueId);
			return new ResponseMessage(uniqueId, 500, e.toString());
		}
	}

	/**
	 * Only needed when more parts were announced; repeats the lookup with the final-part flag set,
	 * as a last part would.
	 */
	private void ensureWaiterUnpublished(ResponseMessage response, long uniqueId) {
		if (response.moreResponsesFollow())
			openResponseWaiters.openResponseWaiter(uniqueId, true);
	}
	
	
	/**
	 * Runs on a pool thread and holds the waiter's lock for the handler's whole run.
	 */
	private static void runHandle(HttpResultHeader headers, ResponseWaiter waiter, InputStream is) {
		synchronized (waiter) {
			// A result that is already set means the wait ended first; the stream is closed and
			// the handler is never called.
			if (waiter.result != null) {
				// A race condition has occurred between OpenWaiterList and this class.  This case
				//  is not a significant problem -- just clean up and minimize the damage.
				RhttpStatistics.tooSlowReplies.increment();
				try {
					is.close();
				} catch (IOException ex) {
					// swallow -- it's ok
					Loggers.RHTTP.debug(ex,ex);
				}
				return;
			}
			try {
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" runHandle starting");
				// The handler reads from the stream that processReply keeps filling with later
				// reply parts.
				waiter.responseHandler.handle(headers, HttpCommandExecutor.NO_OP_HAS_STATE, is);
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" runHandle completed ok");
				RhttpStatistics.successfulHandles.increment();
			} catch (IOException e) {
				RhttpStatistics.ioExceptionsDuringHandle.increment();
				waiter.handleError = e;
				String msg = "While executing response handler: " + e;
				Loggers.RHTTP.debug(msg, e);
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" "+msg);
				return;
			} catch (Throwable t) {
				waiter.handleError = t;
				String msg = "While executing response handler: " + t;
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" "+msg);
				// Errors are logged and rethrown; other throwables only leave handleError set. The
				// finally block runs in every case.
				if (t instanceof Error) {
					Loggers.RHTTP.severe(t, t);
					RhttpStatistics.errorsDuringHandle.increment();
					throw (Error)t;
				} else {
					RhttpStatistics.generalExceptionsDuringHandle.increment();
					Loggers.RHTTP.warning(msg, t);
					return;
				}
			} finally {
				// The result is set to the received headers even when the handler failed, so a
				// non-null result means no more processing.
				waiter.result = headers;
				try {
					is.close();
				} catch (IOException io) {
					// it's OK, socket must have closed while doing a writeTo
					//  (and writeTo doesn't use available() -- using it requires blocking).
					if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" (during handle finally/is.close) "+io);
				}
				// Wakes any thread waiting on the waiter's monitor.
				waiter.notifyAll();
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+waiter.command.getUniqueId()+" reply handler complete, set result and notified");
			}
		}
	}
		
	/**
	 * Binds one reply's headers and waiter to a new MultiInputStream; processReply writes into
	 * that stream and runHandle reads from it.
	 */
	private static class HandleExecutor implements Runnable {
		final HttpResultHeader responseHeaders;
		final ResponseWaiter waiter;
		final MultiInputStream is;
		public HandleExecutor(HttpResultHeader headers, ResponseWaiter waiter) {
			this.responseHeaders = headers;
			this.waiter = waiter;
			this.is = new MultiInputStream();
		}
		public void run() {
			runHandle(responseHeaders, waiter, is);
		}
	}
	
	/**
	 * Holds a polling client for up to maxHoldTime until a command for its oid is published. It
	 * returns that command, or a 504 CommandMessage on timeout or interrupt.
	 */
	CommandMessage waitForCommand(String oid, String downloaderId, String from) {
		CommandWaiter commandWaiter = new CommandWaiter(Thread.currentThread(), oid, downloaderId, from);

		if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #N/A "+oid+" / "+downloaderId+" command-dl request arrived");
		// Only one held poll per unique id: a newer poll interrupts the older thread, which then
		// returns the 504 "Interrupted" message.
		synchronized (openCommandWaiters) {
			CommandWaiter cw = openCommandWaiters.get(commandWaiter.getUniqueId());
			if (cw != null)
				cw.thread.interrupt();
			openCommandWaiters.put(commandWaiter.getUniqueId(), commandWaiter);
		}
		updateAvailability(oid);
		try {
			// Waits from the poll's creation time, so time spent above counts against maxHoldTime.
			IncomingWaiter incomingWaiter = unassignedResponseWaiters.checkoutWaiter(oid, maxHoldTime, commandWaiter.creationTime, true);
			updateAvailability(oid);  // update again after the wait
			if (incomingWaiter == null) {
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #N/A "+oid+" / "+downloaderId+"(NULL incomingWaiter) command-wait timed out");
				return new CommandMessage(504, "Timed out");
			} else {
				if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+incomingWaiter.responseWaiter.command.getUniqueId()+" "+oid+" / "+downloaderId+" will receive command #"+incomingWaiter.responseWaiter.command.getUniqueId());
				return incomingWaiter.responseWaiter.command;
			}
		} catch (RuntimeException e) {
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #N/A "+oid+" / "+downloaderId+" got: " + e);
			throw e;
		} catch (InterruptedException e1) {
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #N/A "+oid+" / "+downloaderId+" got interrupted: " + e1);
			return new CommandMessage(504, "Interrupted");
		} finally {
			synchronized (openCommandWaiters) {
				if (openCommandWaiters.get(commandWaiter.getUniqueId()) == commandWaiter)
					openCommandWaiters.remove(commandWaiter.getUniqueId());
			}
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #N/A "+oid+" / "+downloaderId+" no longer in open-state");
		}
	}

    /**
     * Oid to the last time in milliseconds it polled or replied; guarded by synchronizing on the
     * map.
     */
    private final Map<String,Long> availableConns;
    /**
     * How long after its last contact an oid still counts as connected.
     */
    private final long maxTimeOutValue;
    
    private void updateAvailability(String oid) {
    	synchronized (availableConns) {
    		availableConns.put(oid, System.currentTimeMillis());
    	}
    }

	/**
	 * Locale-grouped number, e.g. 60000 becomes "60,000" in a US locale.
	 */
	private static String msFormat(long ms) {
		return NumberFormat.getNumberInstance().format(ms);
	}

	/**
	 * Enabled by running with -DRHTTP_REVERSE_EXEC_MGR_DEBUG=true.
	 */
	static private boolean DEBUG_RHTTP = Boolean.getBoolean("RHTTP_REVERSE_EXEC_MGR_DEBUG");

	/**
	 * Tracks one published command until its reply has been handled; keyed by the command's unique
	 * id.
	 */
	private class ResponseWaiter extends OpenWaiterList.Waiter<Long, HttpResultHeader> {
		final CommandMessage command;
		final HttpResultHandler responseHandler;
		final long creationTime; 
		/**
		 * Written by runHandle when the handler throws.
		 */
		Throwable handleError = null;
		/**
		 * Volatile so that the unlocked read in processReply sees an executor set under the lock.
		 */
		volatile HandleExecutor inProgressExecutor = null;
		ResponseWaiter(CommandMessage rc, HttpResultHandler responseHandler) {
			this.command = rc;
			this.creationTime = System.currentTimeMillis();
			this.responseHandler = responseHandler;
		}
		public Long getKey() {
			return new Long(command.getUniqueId());
		}
		public String getDescription() {
			long currentTime = System.currentTimeMillis();
			return
				"Open for " +msFormat(currentTime - creationTime)+"ms "
				+  "(max "+msFormat(maxRequestWaitTime)+"ms): "
				+ command.getDestinationOid() 
				+ command.getQuery()
			;
		}
		public String toString() {
			if(command==null) {
				return "{Response to -null-}";
			}
			return "{Response to " + command.getDestinationOid() + " ; " + command.getQuery() + "}";
		}

		/**
		 * Builds a 504 header tied to the waiter's command.
		 */
		protected HttpResultHeader createTimeoutResult(OpenWaiterList.Waiter<Long,HttpResultHeader> waiter, String message) {
			if (DEBUG_RHTTP) Loggers.RHTTP.info("RHTTP #"+((ResponseWaiter)waiter).getKey() + " createTimeoutResult() called");
			return new HttpResultHeader(504, ((ResponseWaiter)waiter).command);
		}
	}
	
	/**
	 * One held poll; its map key is getUniqueId(), while getKey() is only the oid.
	 */
	private class CommandWaiter  implements KeyedDescribable<String> {
		final String oid;
		final String from;
		final String downloaderId;
		final long creationTime; 
		final Thread thread;
		CommandWaiter(Thread thread, String oid, String from, String downloaderId) {
			this.thread = thread;
			this.oid = oid;
			this.creationTime = System.currentTimeMillis();
			this.from = from;
			this.downloaderId = downloaderId;
		}
		public String getKey() {
			return oid;
		}
		public String getDescription() {
			long currentTime = System.currentTimeMillis();
			return
				getUniqueId() + " "
				 + "open for "+msFormat(currentTime - creationTime)+"ms "
				 +  "(max "+msFormat(maxHoldTime)+"ms)";
		}
		public String getUniqueId() {
			return oid + "/" + from + "/" + downloaderId;
		}
	}
	
	/**
	 * Queue entry that lets a poll for the destination oid claim the paired ResponseWaiter's
	 * command.
	 */
	private class IncomingWaiter extends OpenWaiterList.Waiter<String, ResponseMessage> {
		final long creationTime = System.currentTimeMillis();
		final ResponseWaiter responseWaiter;
		IncomingWaiter(ResponseWaiter responseWaiter) {
			this.responseWaiter = responseWaiter;
		}
		public String getKey() {
			return responseWaiter.command.getDestinationOid();
		}
		public String getDescription() {
			long currentTime = System.currentTimeMillis();
			return
				"Open for "+msFormat(currentTime - creationTime)+"ms "
				+  "(max "+msFormat(maxRequestWaitTime)+"ms): "
				+ "#"+responseWaiter.command.getUniqueId()+ " " +responseWaiter.command.getDestinationOid() 
				+ responseWaiter.command.getQuery()
				;
		}
		/**
		 * A 504 ResponseMessage carrying the command's unique id and the given message.
		 */
		protected ResponseMessage createTimeoutResult(OpenWaiterList.Waiter<String,ResponseMessage> waiter, String message) {
			return new ResponseMessage(responseWaiter.command.getUniqueId(), 504, message);
		}
	}
	
	/**
	 * Passes every call through to the wrapped result.
	 */
	private static class FinalizerProtectedAsyncResultWrapper implements AsyncResult {
		private final AsyncResult origResult;
		public FinalizerProtectedAsyncResultWrapper(AsyncResult origResult) {
			this.origResult = origResult;
		}
		public boolean waitForCompletion(long maxWaitTime) {
			return origResult.waitForCompletion(maxWaitTime);
		}
		public ReverseCommand getCommand() {
			return origResult.getCommand();
		}
		public void close() {
			origResult.close();
		}
		public boolean isClosed() {
			return origResult.isClosed();
		}
		/**
		 * If the wrapper is collected while still open, it closes the result and logs a warning at
		 * most once a minute.
		 */
		protected void finalize() throws Throwable {
			if (!isClosed()) {
				// exec close
				close();
				// log action -- advise clients to explicitly call close when done reading the AsyncResult
				InfrequentLogger.getInfrequentLogger(Loggers.RHTTP, "asyncresult-close", null, 60000L /*1 minute*/)
					.warning("Didn't properly close() an AsyncResult");
			}
			super.finalize();
		}
	}


    /**
     * Copies the values under the map's lock, so callers can iterate without holding it.
     */
    public List<? extends KeyedDescribable> getOpenCommandWaiters() {
        synchronized (openCommandWaiters) {
            return new ArrayList<CommandWaiter>(openCommandWaiters.values());
        }
    }


	/**
	 * True when the oid polled or replied within maxTimeOutValue; e.g. with 300000 ms, contact 200
	 * s ago passes and contact 400 s ago fails.
	 */
	public boolean hasConnectionTo(String oid) {
		if (oid == null) return false;
		synchronized (availableConns) {
			Long mostRecent = availableConns.get(oid);
			long now = System.currentTimeMillis();
			if (mostRecent != null && mostRecent + maxTimeOutValue >= now) {
				RhttpStatistics.hasConnectionSuccesses.increment();
				return true;
			} else {
				if (mostRecent == null) {
					if (DEBUG_RHTTP)
						Loggers.RHTTP.info("RHTTP hasConnection( "+oid+" ) FAILED -- mostRecent == null");
				} else{
					if (DEBUG_RHTTP)
						Loggers.RHTTP.info("RHTTP hasConnection( "+oid+" ) FAILED -- "+
								(mostRecent+maxTimeOutValue-now)+" ms out of date (timeout "+maxTimeOutValue+")");
				}
				RhttpStatistics.hasConnectionFailures.increment();
				return false;
			}
		}
	}


	/**
	 * Backs the "Active" metric registered in the constructor.
	 */
	public List<? extends KeyedDescribable> getOpenResponseWaiters() {
        return openResponseWaiters.getOpenList();
	}
	
	/**
	 * Backs the "Queued" metric registered in the constructor.
	 */
	public List<? extends KeyedDescribable> getUnassignedResponseWaiters() {
        return unassignedResponseWaiters.getOpenList();
	}
    
}
