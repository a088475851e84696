/*
 * Gives HTTP access to a mediator's command port, and its static helpers find which active
 * mediator a probe is connected to. The lookups walk the registrar's active "mediator" entries and
 * check each one's latest keep-alive info for the probe's ID. The facade is then fetched from the
 * registrar under the mediator's ID with a "::mediatormca" suffix. Run commands send a request
 * with query parameters and treat any body other than the exact text "success" as a failure,
 * wrapping every error in a CommandException.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.ProxyToProbePrefixHelper;
import com.melsaro.diagnostics.common.net.probe.RemoteProbe;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo;
import com.melsaro.diagnostics.common.util.BasicProperties;
import com.melsaro.diagnostics.common.util.XmlOutput;
import com.melsaro.diagnostics.common.util.exceptions.CommandException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

/**
 * Reference to a remote mediator MCA port. Handles basic <b>command</b> registration and
 * the connection details to be able to connect (via HTTP) to mediators.
 */
public class RemoteMediatorFacade extends RemoteHttpComponent
{
	public static final String MEDIATOR_TAG = "Mediator";

	/**
	 * Query parameter names for the run commands; startRun sends all four, while stopRun,
	 * canCollateRun and deleteRun send only runid.
	 */
	public static final String RUN_ID_PARAMETER_NAME = "runid";
	public static final String SOURCE_PARAMETER_NAME = "source";
	public static final String SERVER_REQUEST_COLOR_PARAMETER_NAME = "srcolor";
	public static final String VU_COLOR_PARAMETER_NAME = "vucolor";

	public static RemoteMediatorFacade getFacadeForMediator(IRegistrar registrar, RemoteMediator mediator)
	{
		// The facade is registered under the mediator's object ID joined to "mediatormca" with
		// "::", so ID m1 gives the key "m1::mediatormca"; the cast yields null when the registrar
		// returns null.
		return (RemoteMediatorFacade) registrar.get(mediator.getObjectID()+ "::" + "mediatormca", null);
	}

	public static String getCustomerForProbe(IRegistrar registrar, RemoteProbe probe)
	{
		// Every active mediator entry is cast to RemoteMediator, and the first one whose
		// keep-alive info lists the probe's ID decides the result; null is returned when no
		// mediator lists it or none has keep-alive info yet.
		Set<?> activeMediators = registrar.getList("mediator", true, true);
		Iterator<?> mediatorIt = activeMediators.iterator();
		while (mediatorIt.hasNext())
		{
			RemoteMediator mediator = (RemoteMediator) mediatorIt.next();
			MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo) mediator.getLatestKeepAliveInfo();
			if (mkai != null && mkai.containsProbe(probe.getObjectID()))
			{
				return mediator.getCustomRegistrationInfo().getStringAttributeNamed("Customer name");
			}
		}
		return null;
	}
	/**
	 * Get the facade of the mediator the given probe is connected to.
	 */
	public static RemoteMediatorFacade getMediatorFacadeForProbe(PicoContainer moduleLoader, IRegistrar registrar, RemoteProbe probe)
	{
		// Null when no active mediator lists the probe, so the registrar is only asked for a
		// facade once a mediator is found.
		RemoteMediator mediator = getMediatorForProbe(moduleLoader, registrar, probe);
		if(mediator != null)
			return getFacadeForMediator(registrar, mediator);
		else
			return null;
	}

	/**
	 * Get the mediator the given probe is connected to.
	 */
	public static RemoteMediator getMediatorForProbe(PicoContainer moduleLoader, IRegistrar registrar, RemoteProbe probe)
	{
		// Same scan as getCustomerForProbe, but it matches by comparing the probe's ID with
		// toString() of each keep-alive probe entry; the first match in the set's iteration order
		// wins.
		Set<?> activeMediators = registrar.getList("mediator", true, true);
		Iterator<?> mediatorIt = activeMediators.iterator();
		while (mediatorIt.hasNext())
		{
			RemoteMediator mediator = (RemoteMediator) mediatorIt.next();
			MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo) mediator.getLatestKeepAliveInfo();
			// Mediators that have not reported keep-alive info are skipped, since their probe list
			// is unknown.
			if(mkai != null)
			{
				List<?> probeList = mkai.getProbes();
				Iterator<?> probeIt = probeList.iterator();
				while(probeIt.hasNext())
				{
					Object connectedProbe = probeIt.next();
					if(probe.getObjectID().equals(connectedProbe.toString()))
					{
						return mediator;
					}
				}
			}
		}
		return null;
	}
	/**
	 * constructs from a base url
	 */
	public RemoteMediatorFacade (PicoContainer moduleLoader, String baseUrl)
	{
		super(baseUrl, moduleLoader);
	}

	public RemoteMediatorFacade (PicoContainer pico, String componentID, String lanID, String name, String host, int port)
	{
		super(pico, componentID, lanID, name, host, port, "http");
	}

	public RemoteMediatorFacade (PicoContainer pico, String componentID, String lanID, String name, String host, int port, String protocol)
	{
		super(pico, componentID, lanID, name, host, port, protocol);
	}

	protected String getComponentPrependPath()
	{
		return "mediator";
	}

	public void xmlSerialize(XmlOutput xmlOutput)
	{
		// The attributes are added before emitStart so they land on the Mediator start tag.
		xmlOutput.addAttribute ("host", getObjectHost ());
		xmlOutput.addAttribute ("port", Integer.toString (getObjectPort()));
		xmlOutput.emitStart (MEDIATOR_TAG, true, true);
	}

	/**
	 * This component performs a keep alive.
	 * @return true.
	 */
	public boolean sendsKeepAlive()
	{
		return true;
	}

	public void startRun(String source, String runID, int serverRequestColorPercent, int vuserColorPercent) throws CommandException
	{
		try
		{
			// Both percentages are sent as decimal text, so 25 becomes "25".
			byte [] response = sendRequest(1, "/StartRun",
							getQueryString(new String[] {SOURCE_PARAMETER_NAME,
										RUN_ID_PARAMETER_NAME,
										SERVER_REQUEST_COLOR_PARAMETER_NAME,
										VU_COLOR_PARAMETER_NAME},
									new String[] {source,
										runID,
										Integer.toString(serverRequestColorPercent),
										Integer.toString(vuserColorPercent)}),
							null,
							null);

			// The body is decoded with the platform default charset and must equal "success"
			// exactly; any other text, including an empty body, becomes the exception message.
			String responseString = new String(response);
			if (!responseString.equals("success"))
				throw new CommandException(responseString);
		}
		catch (IOException ioe)
		{
			throw new CommandException("start run failed", ioe);
		}
		catch (Throwable t)
		{
			// The CommandException thrown above is also caught here and wrapped again, so callers
			// see "start run failed" with the response text in the cause.
			throw new CommandException("start run failed", t);
		}
	}

	public void stopRun(String runID) throws CommandException
	{
		try
		{
			byte [] response = sendRequest(1, "/StopRun",
							getQueryString(new String[] {RUN_ID_PARAMETER_NAME},
									new String[] {runID}),
							null,
							null);

			String responseString = new String(response);
			if (!responseString.equals("success"))
				throw new CommandException(responseString);

		}
		catch (IOException ioe)
		{
			throw new CommandException("stop run failed", ioe);
		}
		catch (Throwable t)
		{
			throw new CommandException("stop run failed", t);
		}
	}
	/** Passes a request through the mediator to the probe mca port */
	public byte[] sendRequestToProbe(RemoteProbe probe, int requestMethod, String path, String args, String contentType, byte[] body)
					throws IOException
	{
		// The prefix is built from the probe's name and host plus this mediator's ID and security
		// manager, and is put before the path so the request is passed through the mediator to
		// that probe.
		String prefix = ProxyToProbePrefixHelper.getPrefix(probe.getObjectName(), probe.getObjectHost(),
													getObjectID(), getInternalCommSecurityManager());
		return sendRequest(1, prefix + path, args, contentType, body, false, false);
	}
	/**
	 * Query the collate module to see if we can collate the run.
	 * @param runID run to collate
	 * @return the result of the query
	 */
	public CanCollateResult canCollateRun(String runID) throws IOException
	{
		// Unlike the run commands, an IOException here reaches the caller unwrapped.
		byte[] response = sendRequest(1, "/CanCollateRun",
						getQueryString(new String[] {RUN_ID_PARAMETER_NAME},
										new String[] {runID}),
						null,
						null);

		BasicProperties responseProps = new BasicProperties(Loggers.WEBSERVER);
		// The response body is read as a properties file and wrapped into the result.
		responseProps.load((new ByteArrayInputStream(response)));

		CanCollateResult result = new CanCollateResult(responseProps);
		return result;
	}

	public void deleteRun(String runID) throws CommandException
	{
		try
		{
			byte [] response = sendRequest(1, "/DeleteRun",
											getQueryString(new String[] {RUN_ID_PARAMETER_NAME},
													new String[] {runID}),
											null,
											null);

			String responseString = new String(response);
			if (!responseString.equals("success"))
				throw new CommandException(responseString);
		}
		catch (IOException ioe)
		{
			throw new CommandException("Delete run failed", ioe);
		}
		catch (Throwable t)
		{
			throw new CommandException("Delete run failed", t);
		}
	}

	public boolean isHostPortCompatible(RegistrarData other)
	{
		// Only a component of type "super_mediator" counts as compatible; any other type, another
		// mediator included, gives false.
		if (other.getComponentType().equals("super_mediator"))
			return true;

		return false;
	}
}
