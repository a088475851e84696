/*
 * Queues raw responses handed to receiveResponseToRemote and lets a caller take them back with a
 * millisecond timeout or decode them into lists of objects. deserialize looks up a decoder factory
 * by the response's stream encoding in the shared registry, building each decoder with the same
 * configuration map. deserializeSpecificSR drains the queue until a poll times out, decodes every
 * response and records, for each encoding, whether any decoded object carries the requested SR id.
 * Responses must be received before they are waited for, since waiting only reads from the queue.
 */
package com.melsaro.neptune.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.ResponseToRemote;
import com.melsaro.diagnostics.common.stream.StreamDecoder;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactory;
import com.melsaro.diagnostics.common.stream.StreamDecoderFactoryMapRegistry;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.neptune.common.data.capture.IUTResponseToRemoteListener;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetrics;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is an implementation of {@link IResponseToRemoteListener}, which queues received
 * {@link ResponseToRemote} instances and de-serializes them.
 */
public class ConverterResponseToRemoteListener implements IUTResponseToRemoteListener,IResponseToRemoteListener{

	/**
	 * Bounded queue: it fills through receiveResponseToRemote and empties through
	 * waitForResponseToRemote, so producer and consumer threads meet here.
	 */
	protected BlockingQueue<ResponseToRemote> responseToRemotes;
	StreamDecoderFactoryMapRegistry streamDecoderFactoryMapRegistry;
	Map<String, Object> configurationsMap;
	
	public ConverterResponseToRemoteListener(StreamDecoderFactoryMapRegistry streamDecoderFactoryMapRegistry) {
		// The default capacity is one slot per StreamEncoding value, so with three encodings only
		// three undrained responses can be held at once.
		this(StreamEncoding.values().length, streamDecoderFactoryMapRegistry);
	}

	public ConverterResponseToRemoteListener(int capacity, StreamDecoderFactoryMapRegistry streamDecoderFactoryMapRegistry){
		responseToRemotes = new ArrayBlockingQueue<ResponseToRemote>(capacity);
		this.streamDecoderFactoryMapRegistry = streamDecoderFactoryMapRegistry;
		configurationsMap = new HashMap<>();
		// Version 16 is the lowest that ThriftMetricsDeserializer accepts (it reads only when the
		// version is at least 16), so metrics streams decode with this map.
		configurationsMap.put("SERIALIZATION_VERSION", (byte)16);
		configurationsMap.put("PROBE_TIME_DELTA", (long)0);
	}

	@Override
	public void receiveResponseToRemote(ResponseToRemote responseToRemote) {
		// offer does not block; when the queue is full it returns false, and the response is
		// dropped without notice.
		responseToRemotes.offer(responseToRemote);
	}

	public Object waitForGenericResponseToRemote(long timeout) throws InterruptedException {
		return waitForResponseToRemote(timeout);
	}

	public ResponseToRemote waitForResponseToRemote(long timeout) throws InterruptedException {

		// Returns null when nothing arrives within the timeout, which is the signal
		// deserializeSpecificSR uses to stop.
		return responseToRemotes.poll(timeout, TimeUnit.MILLISECONDS);
	}

    /**
     * Each object that can be ID'ed by SRID (= InstanceTreeNode, MetricsContainer(s) & LogMessage) will be
     * searched within the received messages for the specific sr id and de-serialized (implicit validation); and if found -
     * marked true - or false; eventually returning a boolean array, where each index maps to the ordinal of the respective encoding
     * @param timeout - the maximal time allowed for waiting on each response
     * @param srIdToFind - the specific SRID
     * @return a boolean array which tells whether for each serialization, the specific SRID was found or not
     * @throws InterruptedException
     */

    public boolean[] deserializeSpecificSR(long timeout, String srIdToFind) throws InterruptedException {


        // One flag per encoding, indexed by ordinal, all starting false; encodings with no
        // matching response stay false.
        boolean[] result = new boolean[StreamEncoding.values().length];
        ResponseToRemote responseToRemote;
        while( (responseToRemote = waitForResponseToRemote(timeout)) != null ) {
            StreamEncoding streamEncoding = responseToRemote.getStreamEncoding();
            // Decoding happens outside the try below, so a failure here propagates with
            // deserialize's own message.
            List<Object> deSerializedObjects = deserialize(responseToRemote);

            Iterator deserializedObjectsIterator = deSerializedObjects.iterator();
            try {
                // Once this encoding's flag is set, the rest of this response's objects are
                // skipped, but later responses are still dequeued and decoded.
                while (deserializedObjectsIterator.hasNext() && !result[streamEncoding.ordinal()]) {
                    Object deSerializedObject = deserializedObjectsIterator.next();

                    switch (streamEncoding) {

                            case CALL_PROFILE_THRIFT_NUMBERED:
                                InstanceTreeNode treeInstance = (InstanceTreeNode) deSerializedObject;
                                // srIdToFind is parsed as a number here and in the metrics case,
                                // so a non-numeric id raises NumberFormatException, which the
                                // catch below rewraps.
                                if (treeInstance.getSRId()==Long.valueOf(srIdToFind)) {
                                    result[streamEncoding.ordinal()] = true;
                                }
                                break;
                            case METRICS_THRIFT:
                                MetricsContainer metricsContainer = (MetricsContainer) deSerializedObject;
                                for (ProbeMetrics probeServiceRequests : metricsContainer.getProbeMetricsContainer()) {
                                    for (ServerRequestMetrics serverRequests : probeServiceRequests.getServerRequestsList()) {
                                        if(serverRequests.getSrMetaData().getSrId() == Long.valueOf(srIdToFind)) {
                                            result[streamEncoding.ordinal()] = true;
                                            // This break leaves only the inner loop; the outer
                                            // loop goes on through the remaining probes with the
                                            // flag already true.
                                            break;
                                        }
                                    }
                                }
                                break;
                        case LOG_MESSAGE_THRIFT_NUMBERED:
                            LogMessage logMessage = (LogMessage) deSerializedObject;
                            // Log messages hold their SR id as a string, so this case compares
                            // text, not a parsed number.
                            if (logMessage.getServiceRequest().equals(srIdToFind)) {
                                result[streamEncoding.ordinal()] = true;
                            }
                            break;
                        default:
                            throw new InterruptedException("Unsupported stream encoding: '" + streamEncoding + "'");
                    }
                }
            } catch (Throwable t) {
                // Any failure, including the unsupported-encoding exception above and class-cast
                // errors, is reported as InterruptedException with the encoding name.
                throw new InterruptedException("Error while de-serializing of " + streamEncoding + ": '" + t.getMessage() +  "' " + t.getStackTrace());
            }
        }
        return result;
    }

	@Override
    /* deserialize() is the generic function, also used by deserializeSpecificSR();
    * it decodes all objects carried by the given 'responseToRemote'*/

    public List<Object> deserialize(ResponseToRemote responseToRemote) throws InterruptedException {
		List<Object> result = new ArrayList<Object>();
		
		StreamEncoding streamEncoding = responseToRemote.getStreamEncoding();

		// The registry maps each encoding to the factory that knows its wire format.
		StreamDecoderFactory streamDecoderFactory = streamDecoderFactoryMapRegistry.getService(streamEncoding);

		StreamDecoder streamDecoder = streamDecoderFactory.createAdapter(responseToRemote.getIs(), configurationsMap);
		
		// A null adapter means the factory could not handle this stream, and the caller gets an
		// InterruptedException naming the encoding.
		if (null==streamDecoder){
			throw new InterruptedException("Unknown stream encoding: '" + streamEncoding + "'");
		}
		
		try {
			// The decoder is iterated to the end, so every object in the stream is read before
			// returning.
			for (Object object : streamDecoder) {
				result.add(object);
			}
		} catch (Throwable t) {
			// Partially decoded objects are discarded, and the caller sees only the encoding and
			// the cause's message.
			throw new InterruptedException("Error while de-serializing of " + streamEncoding + ": '" + t.getMessage() +  "' ");
		}

		return result;
	}
	
}
