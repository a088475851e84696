/*
 * Talks to a super mediator over HTTP: it sends ELT notifications and BPM samples, queries the
 * super mediator's time, and exchanges synchronization data for a mediator. sendSMEvent appends SM
 * events to a shared buffer. synchronizeMediator drains that buffer under the same lock, posts it
 * as the request body and hands the binary reply to the broker it is given. Starting a run is not
 * supported, and stopping one does nothing.
 */
package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.HexUtils;
import com.melsaro.diagnostics.common.util.XmlOutput;
import com.melsaro.diagnostics.common.util.exceptions.CommandException;
import com.melsaro.infra.drvtools.sample_t;
import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr_utils.PropertyBag;
import com.melsaro.infra.xdr_utils.Variant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import mercury.picocontainer.PicoContainer;

public class RemoteSuperMediator extends RemoteHttpComponent implements ISuperMediator
{
	private static final String SUPERMEDIATOR_CAT = "com.melsaro.opal.mediator.supermediator";
	public static final String SUPERMEDIATOR_TAG = "SuperMediator";
	private IRegistrar registrar;
	/**
	 * Milliseconds spent in sendSMEvent since the last drain, counting time spent waiting for the
	 * buffer lock; synchronizeMediator resets it together with events.
	 */
	private long bufferTime;
	private long events;


	/**
	 * Collects SM events between synchronizations; every access locks on this object, and the same
	 * lock also guards bufferTime and events.
	 */
	private SynchronizeMediatorBuffer synchronizeBuffer = new SynchronizeMediatorBuffer();


	public RemoteSuperMediator(PicoContainer moduleLoader, String baseUrl)
	{
		super(baseUrl, moduleLoader);
	}

	public RemoteSuperMediator(PicoContainer moduleLoader, ProxyData proxy, String baseUrl)
	{
		super(moduleLoader, proxy, baseUrl);
	}


	public RemoteSuperMediator(PicoContainer moduleLoader, String objectID, String lanID, String objectName, String objectHost, int objectPort)
	{
		super(moduleLoader, objectID, lanID, objectName, objectHost, objectPort, "http");
	}

	public RemoteSuperMediator(PicoContainer moduleLoader, String objectID, String lanID, String objectName, String objectHost, int objectPort, String protocol)
	{
		super(moduleLoader, objectID, lanID, objectName, objectHost, objectPort, protocol);
	}

	public void xmlSerialize( XmlOutput xmlOutput )
	{
		xmlOutput.addAttribute("host", getObjectHost());
		xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
		xmlOutput.emitStart(SUPERMEDIATOR_TAG, true, true);
	}

	public void startRun(String source, String runId) throws CommandException
	{
		throw new CommandException("remote supermediator not implemented");
	}

	public void stopRun(String runId) throws CommandException
	{
	}

	public void synchronizeMediator(String mediatorOID, SynchronizeMediatorBroker broker) throws CommandException
	{
		try
		{
			byte [] buffer = null;

			// reset the buffer
			synchronized (synchronizeBuffer)
			{
				// The bytes are taken before the reset within one lock, so an event written by
				// sendSMEvent falls either before the snapshot or after the reset.
				buffer = synchronizeBuffer.getByteArray();
				synchronizeBuffer.reset ();
				bufferTime = 0;
				events = 0;
			}

			byte [] response = sendRequest (1, "/SynchronizeMediator",
											getQueryString(new String[] {"oid"},
															new String[] {mediatorOID}),
											"application/octet-stream",
											buffer);

			// The broker parses the binary reply, tagged with the source name "supermediator".
			broker.deserialize ("supermediator", new DataInputStream(new ByteArrayInputStream(response)));

		}
		catch (IOException ioe2)
		{
			throw new CommandException("SynchronizeMediator failed", ioe2);
		}
		catch (Throwable t)
		{
			throw new CommandException("SynchronizeMeidator failed", t);
		}
	}

	public void sendELT(String runId, long transactionId) throws CommandException
	{
		try
		{
			// The transaction ID is sent through Long.toHexString, so 255 becomes "ff" and a
			// negative ID such as -1 becomes "ffffffffffffffff".
			byte [] response = sendRequest(1, "/ELT",
										getQueryString(new String[] {"r", "t"},
												new String[] {runId, Long.toHexString(transactionId)}),
										null, null);
			String responseString = new String(response);
			if (!responseString.equals("success"))
				throw new CommandException(responseString);
		}
		catch (IOException ioe)
		{
			throw new CommandException("ELT failed", ioe);
		}
		catch (Throwable t)
		{
			throw new CommandException("ELT failed", t);
		}
	}

	public boolean updateOpalTime (OpalTime opalTime, long currentLocalTime) throws IOException
    {
		byte [] response = sendRequest(1, "/TimeQuery", null, null, null);
    	BufferedReader reader = new BufferedReader (new InputStreamReader (new ByteArrayInputStream(response)));

		// The reply holds three lines: a synced flag, the remote time and the remote OPAL time
		// string. Boolean.valueOf gives false for anything other than "true" in any letter case, a
		// missing line included.
		boolean opalTimeSynched = Boolean.valueOf (reader.readLine ()).booleanValue ();
		String remoteTimeString = reader.readLine ();
		long remoteTime = 0;
		try
		{
			// A missing or non-numeric second line leaves remoteTime at 0, since parseLong also
			// throws NumberFormatException for null.
			remoteTime = Long.parseLong(remoteTimeString);
		}
		catch (NumberFormatException nfe)
		{}
		String remoteOpalTimeString = reader.readLine ();

		// The delta is remote time minus local time, so remote 1000500 and local 1000000 give 500;
		// when remoteTime stays 0 the delta becomes the negated local time.
		opalTime.setTimeDeltasFromRemoteTimeString(1, remoteOpalTimeString, remoteTime - currentLocalTime);

		return opalTimeSynched;
    }

	/**
	 * This method sends BPM sample ELT.
	 */
	public void sendBPMELT( String transactionName, long transactionId, double timestamp ) throws CommandException
	{
		// Delegates with no bt, btf or ba values, so the sample carries only the ID and the
		// timestamp.
		sendBPMELT(transactionName, transactionId, timestamp, null, null, null);
	}

	/**
	 * This method sends BPM sample ELT.
	 */
	public void sendBPMELT(String transactionName, long transactionId, double timestamp, String btInfo, String btfInfo, String baInfo) throws CommandException
	{
		try
		{
			// The encoded sample is the request body and the response is ignored; only errors are
			// reported, wrapped in CommandException.
			sendRequest(1, "/ext/mod_mdrv_wrap.dll", null, null, createBPMELTSample(transactionName, transactionId, timestamp, btInfo, btfInfo, baInfo), false, false);
		}
		catch (IOException ioe)
		{
			throw new CommandException("ELT failed", ioe);
		}
		catch (Throwable t)
		{
			throw new CommandException("ELT failed", t);
		}
	}

	private byte[] createBPMELTSample(String transactionName, long transactionId, double timestamp, String btInfo, String btfInfo, String baInfo) throws XDRException
	{
		//create a property bag with all the components
		PropertyBag propertyBag = new PropertyBag ();

		//Set up the transaction ID
		Variant var = new Variant();
		var.set_as_string(new String (HexUtils.longToUnsignedHex(transactionId)));
		propertyBag.set("szUniqueIdentifer", var);

		//Set up the Timestamp
		var = new Variant();
		var.set_as_double(timestamp);
		propertyBag.set("time_stamp", var);

		// The three strings are added together or not at all: if any one of them is null, none is
		// set.
		if (btInfo != null && btfInfo != null && baInfo != null)
		{
			propertyBag.set("bt", new Variant().set_as_string(btInfo));
			propertyBag.set("btf", new Variant().set_as_string(btfInfo));
			propertyBag.set("ba", new Variant().set_as_string(baInfo));
		}

		//create a sample.
		sample_t sample = new sample_t();
		sample.set_property_bag(propertyBag);
		// The sample is tagged with the type "opal/trans_t"; encode can throw XDRException, which
		// sendBPMELT wraps.
		sample.set_type("opal/trans_t");

		//write the sample
		return sample.encode();
	}

	public boolean isHostPortCompatible(RegistrarData other)
	{
		// Compatible only with components of type "mediatormca" or "proxy".
		if (!other.getComponentType().equals("mediatormca") && !other.getComponentType().equals("proxy"))
			return false;

		return true;
	}

	public void sendSMEvent(SMEvent event) throws IOException
	{
		// The start time is taken before the lock is acquired, so bufferTime also counts time
		// spent waiting for synchronizeMediator to release it.
		long startTime = System.currentTimeMillis ();


		synchronized (synchronizeBuffer)
		{
			synchronizeBuffer.write (event);
			bufferTime += System.currentTimeMillis () - startTime;
			events++;
		}
	}

}
