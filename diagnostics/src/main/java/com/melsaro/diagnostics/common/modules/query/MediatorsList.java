/*
 * Tracks the other licensed mediators listed by a registrar and forwards query requests to them.
 * After initialize, a task on the shared infrequent event scheduler rebuilds the mediator map and
 * the customer-to-mediator map. It publishes both as unmodifiable snapshots through volatile
 * fields, so readers see one whole snapshot. broadCast and sendTo rebuild the incoming request's
 * path, query string and POST body. They send it either as a reverse command through the execution
 * manager, when one was supplied, or over a direct HTTP connection, turning handled IO failures
 * into error-carrying result wrappers.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryResultWrapper;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpBlob.HttpClientHelper;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.api.AsyncResult;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultHandler;
import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseCommand;
import com.melsaro.diagnostics.common.net.httpProxy.api.ReverseExecutionManager;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.mediator.MediatorData;
import com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringByteEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.WriteAbortedException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.UrlEncoded;

/**
 * Maintains the list of all the registered mediators
 */
public class MediatorsList {
	/**
	 * The list of all registered mediators
	 */
	private volatile Map<String, RemoteMediatorFacade> mediators = new HashMap<String, RemoteMediatorFacade>();
	/**
	 * May be null; initialize then only logs that redirection will not work, and the mediator and
	 * customer maps are never filled.
	 */
	private final IRegistrar theRegistrar;
	/**
	 * Non-null only from the three-argument constructor; when set, both broadCast and sendTo use
	 * reverse commands instead of direct connections.
	 */
	private final ReverseExecutionManager reverseExecutionManager;
	/**
	 * Set by initialize; the refresh task leaves out the registrar entry with this ID, so requests
	 * are never forwarded back to this instance.
	 */
	private String myself;
	/**
	 * The list of all registered customers by mediators. Keys in this map
	 * correspond to customer names and values are mediators.
	 */
	private volatile Map<String, Set<String>> customers = new HashMap<String, Set<String>>();

	public MediatorsList(ModuleLoader moduleLoader,
			ReverseExecutionManager reverseExecutionManager,
			IRegistrar registrar) {

		this.reverseExecutionManager = reverseExecutionManager;
		this.theRegistrar = registrar;
	}

	public MediatorsList(ModuleLoader moduleLoader, IRegistrar registrar) {
		this.reverseExecutionManager = null;

		this.theRegistrar = registrar;
	}

	public String getMyID() {
		return myself;
	}

	/**
	 * Until the scheduled task first runs, broadCast finds no mediators and sendTo without a
	 * reverse manager throws for every ID.
	 */
	public void initialize(String myID) {
		this.myself = myID;

		if (theRegistrar != null) {
			InfrequentEventScheduler.getSharedInstance().addEvent(new Runnable() {
				public void run() {
					// Each run builds new maps from the registrar's current list, so a mediator
					// that leaves the list is gone after the next run.
					Iterator itr = theRegistrar.getList("mediatormca", true, true).iterator();
					HashMap<String, RemoteMediatorFacade> newMap = new HashMap<String, RemoteMediatorFacade>();
					HashMap<String, Set<String>> newClientMap = new HashMap<String, Set<String>>();

					while (itr.hasNext()) {
						RemoteMediatorFacade curMediator = (RemoteMediatorFacade) itr.next();
						String curID = curMediator.getObjectID();
						MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo) curMediator.getLatestKeepAliveInfo();

						if (curID == null) {
							// this should never happen!!
							String msg = "RemoteMediatorFacade's ObjectID is NULL: ";
							InfrequentLogger.getInfrequentLogger(Loggers.MEDIATOR, msg, null, 300 * 1000).warning(msg + curMediator);
							continue;
						}

						// Keeps only peers other than this instance whose latest keep-alive
						// reports a valid license; a mediator with no keep-alive info yet is
						// skipped until one arrives.
						if (!curID.equals(myself) && mkai != null && mkai.hasValidLicense()) {
							newMap.put(curID, curMediator);

							MediatorData mediator = (MediatorData) theRegistrar.get(curID, "mediator", null);
							if (null != mediator) {
								IRegistrationInfo regInfo = mediator.getCustomRegistrationInfo();
								if (regInfo != null) {
									Map<String, String> attr = regInfo.getGenericStringAttributes();
									// Groups mediator IDs by their Customer name attribute; e.g.
									// mediators A and B both registering customer X give X mapped
									// to {A, B}. A mediator without the attribute is still
									// routable but belongs to no customer.
									String client = attr.get("Customer name");
									if (client != null) {
										Set<String> s = newClientMap.get(client);
										if (s == null) {
											s = new HashSet<String>();
											newClientMap.put(client, s);
										}
										s.add(curID);
									}
								}
							}
						}
					}

					// Both maps are replaced with new objects rather than edited, so a caller
					// iterating an older snapshot is unaffected. The two assignments are separate,
					// so a reader can briefly pair new mediators with old customers.
					MediatorsList.this.mediators = Collections.unmodifiableMap(newMap);
					MediatorsList.this.customers = Collections.unmodifiableMap(newClientMap);
				}

			}, 15);
		}
		else {
			Loggers.MEDIATOR.info("Cannot locate a registrar, mediators query redirection will not work");
		}
	}

	/**
	 * A null dest means every known mediator; otherwise unknown IDs are skipped without notice, so
	 * the result list can be shorter than dest and is not in dest order.
	 */
	public List<QueryResultWrapper> broadCast(Collection<String> dest, Request request, IQuery query) {
		List<QueryResultWrapper> resultSet = new ArrayList<QueryResultWrapper>();
		Collection<RemoteMediatorFacade> activeMediators;

		if (dest == null) {
			activeMediators = mediators.values();
		}
		else {
			// A set, so an ID repeated in dest reaches its mediator only once.
			activeMediators = new HashSet<RemoteMediatorFacade>();
			for (String server : dest) {
				if (mediators.containsKey(server)) {
					activeMediators.add(mediators.get(server));
				}
			}
		}

		if (reverseExecutionManager != null) {
			broadcastReverseRequest(activeMediators, request, resultSet, query);

		}
		else {

			broadcastRequest(activeMediators, request, resultSet, query);
		}

		return resultSet;
	}

	/**
	 * Sends to each mediator in turn and blocks on each one. For every mediator it appends one
	 * wrapper: the returned result, or an error wrapper built in finally when a handled
	 * IOException was caught.
	 */
	static void broadcastRequest(Collection<RemoteMediatorFacade> activeMediators, Request request, List<QueryResultWrapper> resultSet, IQuery query) {

		for (RemoteMediatorFacade cur : activeMediators) {

			QueryResultWrapper resultWrapper = null;

			String serverName = cur.getObjectName();
			Exception exception = null;
			String localizationKey = null;

			try {
				
				resultWrapper = (QueryResultWrapper) directSendTo(cur, request, query);

			} catch (java.net.ConnectException ce) {
				// A refused connection is logged through the infrequent logger keyed by the
				// exception text, and it is reported under the server-unavailable key with the
				// server name.
				InfrequentLogger.getInfrequentLogger(Loggers.QUERY, ce.toString(), null, 60 * 1000).warning(ce, ce);
				localizationKey = "query.distributed_server_unavailable";
				exception = ce;
			} catch (java.io.WriteAbortedException wae) {
				Loggers.MEDIATOR.severe(wae, wae);
				localizationKey = "query.distributed_server_unexpected_error";
				exception = wae;
			} catch (IOException e) {
				InfrequentLogger.getInfrequentLogger(Loggers.QUERY, e.toString(), null, 60 * 1000).severe(e, e);
				localizationKey = "query.distributed_server_unexpected_error";
				exception = e;
			} finally {
				if (null != exception) {
					LocalizedError error = new LocalizedError(localizationKey, new String[]{serverName}, exception.getMessage(), exception);
					resultWrapper = new QueryResultWrapper(error);
				}
			}
			resultSet.add(resultWrapper);
		}
	}

	/**
	 * Builds the command once, for the first mediator, then retargets it for each later one. It
	 * starts every command asynchronously and waits on all of them for up to the manager's maximum
	 * request wait time. Each handler adds its own wrapper to resultSet.
	 */
	private void broadcastReverseRequest(Collection<RemoteMediatorFacade> activeMediators, Request request, List<QueryResultWrapper> resultSet, IQuery query) {
		ReverseCommand command = null;
		final ArrayList<AsyncResult> asyncs = new ArrayList<AsyncResult>(activeMediators.size());

		for (RemoteMediatorFacade cur : activeMediators) {

			String mediatorId = cur.getObjectID();
			if (command == null) {
				HashMap<String, String> fields = reverseExecutionManager.getFieldsFromRequest(request);
				removeNonForwardedHeaders(fields);
				command = reverseExecutionManager.createCommand(mediatorId, request.getUri().getPath() + "?" + getQuery(request.getUri().getQuery()), request.getMethod(), StringByteEncoder.getUtf8Bytes(getBody(request, query)), fields);
			}
			else {
				command = command.retarget(mediatorId);
			}

			// cache a final copy of the ReverseCommand, so that it can be
			// accessed from the anonymous type below
			final ReverseCommand commandCopy = command;

			asyncs.add(reverseExecutionManager.executeAsyncCommand(command, new HttpResultHandler() {
				public void handle(HttpResultHeader response, HasState describer, InputStream is) {

					QueryResultWrapper resultWrapper;

					try {
						describer.setCurrentState("MediatorsList: Deserializing response");
						// A read failure becomes an error wrapper naming the destination, so a
						// failed response still adds an entry to resultSet.
						resultWrapper = (QueryResultWrapper) response.deserializeResponseContent(is);

					} catch (IOException e) {

						String serverId = commandCopy.getDestinationOid();
						LocalizedError error = new LocalizedError("query.distributed_server_unavailable", new String[]{serverId}, e.getMessage(), e);
						resultWrapper = new QueryResultWrapper(error);

						InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "broadcastError: " + commandCopy.getDestinationOid(), null, 30 * 60 * 1000).warning(e.getMessage());

					}
					describer.setCurrentState("MediatorsList: Adding response");
					// Handlers can run on other threads and resultSet is a plain ArrayList, so
					// adds are made under its lock.
					synchronized (resultSet) {
						resultSet.add(resultWrapper);
					}
				}

			}));
		}

		reverseExecutionManager.waitForAll(asyncs, reverseExecutionManager.getMaxRequestWaitTime());

	}

	/**
	 * Connects to the mediator on the same path, with response_format=java put in front of the
	 * original query string. The helper sends the rebuilt body and reads back the result object.
	 */
	private static Object directSendTo(RemoteMediatorFacade dest, Request request, IQuery query) throws IOException {
		String queryString = getQuery(request.getUri().getQuery());
		String body = getBody(request, query);
		HttpURLConnection conn = dest.getConnection(request.getUri().getPath(), queryString, false);

		return HttpClientHelper.getResult(conn, body, null, null);
	}

	/**
	 * Only POST gets a body; other methods return null. The body is every parameter name with its
	 * first value, form-encoded as UTF-8 and joined by '&', e.g. a=1 and b="x y" give a=1&b=x+y.
	 * When the query has a time range, the granularity value is replaced by that range's query
	 * parameters.
	 */
	private static String getBody(Request request, IQuery query) {
		String body = null;
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			StringBuffer buffer = new StringBuffer();
			Set params = request.getParameterMap().keySet();
			Iterator itr = params.iterator();
			boolean needAmp = false;
			while (itr.hasNext()) {
				// The separator goes before every pair except the first.
				if (needAmp) {
					buffer.append('&');
				}
				else {
					needAmp = true;
				}
				String key = (String) itr.next();
				String value = request.getParameter(key);
				if (key.equals("granularity") && null != query.getQueryTimeRange()) {
					value = query.getQueryTimeRange().getQueryParameters();
				}

				key = UrlEncoded.encodeString(key, "UTF-8");
				value = UrlEncoded.encodeString(value, "UTF-8");
				buffer.append(key).append('=').append(value);
			}
			body = buffer.toString();
		}

		return body;
	}

	/**
	 * Always puts response_format=java first: null or empty gives response_format=java, and a=1
	 * gives response_format=java&a=1. Callers then cast the reply to QueryResultWrapper.
	 */
	private static String getQuery(String query) {
		if (query == null) {
			query = "";
		}
		if (query.length() != 0) {
			query = "&" + query;
		}
		query = "response_format=java" + query;
		return query;
	}

	/**
	 * With a reverse manager, the command goes to destinationID whether or not it is in the
	 * mediator map. Without one, an unregistered ID is logged at a limited rate and raised as an
	 * IOException.
	 */
	public QueryResultWrapper sendTo(String destinationID, Request request, IQuery query) throws IOException {
		if (reverseExecutionManager != null) {

			HashMap<String, String> fields = reverseExecutionManager.getFieldsFromRequest(request);
			removeNonForwardedHeaders(fields);
			ReverseCommand command = reverseExecutionManager.createCommand(destinationID, request.getUri().getPath() + "?" + getQuery(request.getUri().getQuery()), request.getMethod(),
					StringByteEncoder.getUtf8Bytes(getBody(request, query)), fields);

			return (QueryResultWrapper) reverseExecutionManager.executeSerializedObjectCommand(command);

		}
		RemoteMediatorFacade dest = mediators.get(destinationID);
		if (dest != null) {
			return (QueryResultWrapper) directSendTo(dest, request, query);
		}
		InfrequentLogger.getInfrequentLogger(Loggers.QUERY, "forwardError: " + destinationID, null, 30 * 60 * 1000).warning(destinationID + " not registered, unable to forward " + request.getUri().toString());
		throw new IOException(destinationID + " not registered");
	}

	/**
	 * Content-Length is dropped because getBody rebuilds the body, whose length can differ from
	 * the original request's.
	 */
	private void removeNonForwardedHeaders(HashMap<String, String> fields) {
		fields.remove("Accept-Encoding");
		fields.remove("Content-Length");
	}

	public boolean contains(String mediatorID) {
		return mediators.containsKey(mediatorID);
	}

	public boolean isEmpty() {
		return mediators.size() == 0;
	}

	/**
	 * After the first refresh this is an unmodifiable snapshot; later refreshes replace it, so a
	 * held reference goes stale instead of changing.
	 */
	public Map<String, Set<String>> getCustomers() {
		return customers;
	}

}
