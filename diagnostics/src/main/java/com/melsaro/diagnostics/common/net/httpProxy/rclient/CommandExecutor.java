/*
 * Runs one command task's work and routes the results either to the remote server or to a trace.
 * dispatchCommand takes one of three paths. Computable tasks produce response packets in a loop
 * that are sent or traced. Other tasks have their HttpCommand dispatched to the local URL, and the
 * reply is forwarded to the remote server when there is no tracer, or decoded and printed by
 * traceReply when there is one. The tracer and queue manager come from the owning client and are
 * shared with computable tasks through commandTaskContext.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.MultipleQueryResult;
import com.melsaro.diagnostics.common.data.query.ConverterQueryResultListener;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.UniquedMessage;
import com.melsaro.diagnostics.common.net.httpProxy.api.HttpResultSafeHandler;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.neptune.common.net.httpProxy.rclient.IResponseToRemoteListener;
import com.melsaro.neptune.common.net.httpProxy.rclient.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class CommandExecutor extends AbstractCommandExecutor
{
   /**
    * Target of HttpCommandExecutor.dispatch for tasks that are not computable.
    */
   private final java.net.URL localUrl;
   
   /**
    * A non-null tracer switches every path from sending replies to printing them.
    */
   private final IOnlineCacheTrace tracer;

   private final IFlushableQueueManager queueManager;
   
   private final IComputableCommandTaskContext commandTaskContext;

   /**
    * May be null; when set it sees every computed packet and decodes packets in full-trace mode.
    */
   private IResponseToRemoteListener responseToRemoteListener = null;
 
   public CommandExecutor(String oid, String tenantId, String application_key, com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent remoteServer, java.net.URL localUrl,
			boolean gzipReplies, DirectClient.Impl client, ICommandTask commandTask) {
           this(oid, tenantId, application_key , remoteServer, localUrl, gzipReplies, client, commandTask, null);
      }
   
   public CommandExecutor(String oid, String tenantId, String application_key , com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent remoteServer,
			java.net.URL localUrl, boolean gzipReplies, DirectClient.Impl client, ICommandTask commandTask,
                        IResponseToRemoteListener responseToRemoteListener)
   {
   	  super(oid, tenantId, application_key , remoteServer, gzipReplies, client, commandTask);
      this.localUrl = localUrl;
      tracer = client.tracer;
      queueManager = client.queueManager;
      this.responseToRemoteListener = responseToRemoteListener;
      // Handed to each computeResponseToRemote call; it exposes the client's queue manager, tracer
      // and encoder map, and this executor as the state describer.
      commandTaskContext = new IComputableCommandTaskContext()
      {
         public com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager getFlushableQueueManager()
         {
            return queueManager;
         }

         public IOnlineCacheTrace getOnlineCacheTrace()
         {
            return tracer;
         }

         public HasState getDescriber()
         {
            return CommandExecutor.this;
         }

         public StreamEncoderFactoryMap getStreamEncoderFactoryMap()
         {
            return client.streamEncoderFactoryMap;
         }
      };

   }
   
   protected void dispatchCommand(HttpCommand cm)
   {
      setCurrentState("DHTTP #" + cm.getUniqueId() + " Dispatching command locally");
      if (commandTask instanceof IComputableCommandTask)
      {
         IComputableCommandTask computableResponseCommandTask = (IComputableCommandTask) commandTask;
         ResponseToRemote responseToRemote = computableResponseCommandTask.computeResponseToRemote(commandTaskContext);
         int packetsSent = 0;
         // A negative maximum means no packet limit; the loop also ends as soon as the task
         // returns null.
         while ((responseToRemote != null) && ((computableResponseCommandTask.getMaxPacketsToSend()  < 0) || (packetsSent < computableResponseCommandTask.getMaxPacketsToSend())))
         {
            // The listener is told about each packet before it is sent or traced, whether or not a
            // tracer is set.
            if (null != responseToRemoteListener)
            {
                responseToRemoteListener.receiveResponseToRemote(responseToRemote);
            }
            // Packets are sent to the remote server only when no tracer is set.
            if (tracer == null)
            {
               sendResponseToRemote(responseToRemote.response, responseToRemote.describer, responseToRemote.is, responseToRemote.streamEncoding, responseToRemote.cm);
            }
            else
            {
               // With a tracer, packets are never sent; they are only decoded, and the SR ids are
               // printed, when full trace is on and a listener exists.
               if (tracer.isFullTrace() && (null != responseToRemoteListener)) 
               {
                   try 
                   {
                      List<Object> deserializedObjects = responseToRemoteListener.deserialize(responseToRemote);
                      tracer.println("Succeeded to de-serialize messages for the following SRs for stream encoding " + responseToRemote.getStreamEncoding() + ": '" + Utils.retrieveSrIds(deserializedObjects) + "'");
                   }
                   catch (InterruptedException ie) 
                   {
                      tracer.println("Failed to de-serialize the 'response to remote' of the following stream encoding: " + responseToRemote.getStreamEncoding());
                   }
               }
            }
            packetsSent++;
            // Once the limit is reached, no further packet is computed. For example, with a
            // maximum of 2, the second pass sets the packet to null instead of calling
            // computeResponseToRemote a third time.
            if ((computableResponseCommandTask.getMaxPacketsToSend()  >= 0) && (packetsSent >= computableResponseCommandTask.getMaxPacketsToSend())) {
               responseToRemote = null;
            }
            else {
            	responseToRemote = computableResponseCommandTask.computeResponseToRemote(commandTaskContext);
            }
         }
      }
      else if (tracer == null)
      {
         setCurrentState("DHTTP #" + cm.getUniqueId() + " Dispatching command to local cache");
         new HttpCommandExecutor().dispatch(cm, localUrl, client.failLog, this, new HttpResultSafeHandler()
         {
            public void handle(HttpResultHeader response, HasState describer, InputStream is)
            {
               int responseCode = response.getResponseCode();
               // An error reply is logged once per command text, its stream is closed, and nothing
               // is forwarded.
               if (UniquedMessage.isErrorCode(responseCode))
               {
                  setCurrentState("DHTTP #" + cm.getUniqueId() + " Dispatching command to local cache returned error: " + responseCode);
                  InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.DHTTP, cm + "").severe("Received response code " + responseCode + " from local cache " + cm);
                  closeStream(is);
                  return;
               }
               // Passes a null stream encoding because the local reply is forwarded as received.
               sendResponseToRemote(response, describer, is, null, cm);
            }
         });
      }
      else
      {
         new HttpCommandExecutor().dispatch(cm, localUrl, client.failLog, this, new HttpResultSafeHandler()
         {
            public void handle(HttpResultHeader response, HasState describer, InputStream is)
            {
               // In trace mode the local reply is only printed and never sent to the remote
               // server.
               traceReply(is);
            }
         });
      }
   }
   
   /**
    * Decodes one writable object from the reply stream, treats it as a query result and prints it
    * to the tracer.
    */
   private void traceReply(InputStream contentStream)
   {
      BufferedInputStream bufferedInput = new BufferedInputStream(contentStream);
      DataInputStream dataIn = new DataInputStream(bufferedInput);
      IWritable.DataIn input = new IWritable.DataIn.Impl(dataIn, null, 0);
      try
      {
         // The whole reply is read as a single writable object.
         IQueryResult dataInRequest = (IQueryResult) WritableReader.read(input, null);
         tracer.println(new java.util.Date() + " Sending online cache data\n");
         // The converted tree form is printed only when tree output is enabled.
         if (tracer.isOutputTree())
         {
            tracer.println(ConverterQueryResultListener.convert(dataInRequest));

         }
         // A MultipleQueryResult is walked through getLast and pop until pop returns null.
         // Elements are printed only in full-trace mode, and tree nodes are dumped through
         // debugDumpTree.
         if (dataInRequest instanceof MultipleQueryResult)
         {
            MultipleQueryResult data = (MultipleQueryResult) dataInRequest;
            while (data != null)
            {
               Serializable queryResult = data.getLast().getOldSerializedObject();
               if (tracer.isFullTrace())
               {
                  if (queryResult instanceof ITreeNode)
                     ((ITreeNode) queryResult).debugDumpTree(tracer.getOnlineCacheTrace(), true);
                  else
                     tracer.println(queryResult);
               }
               data = data.pop();
            }
         }
         else
         {
            tracer.println(dataInRequest);
         }
         
      }
      catch (IOException e)
      {
         tracer.println(e);
         tracer.println(e.getStackTrace());
      }
   }

}
