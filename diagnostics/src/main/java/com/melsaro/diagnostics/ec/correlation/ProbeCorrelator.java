package com.melsaro.diagnostics.ec.correlation;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import com.melsaro.diagnostics.common.api.InstrumentationPoint;
import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.data.LogMessage;
import com.melsaro.diagnostics.common.data.LogMessageDTO;
import com.melsaro.diagnostics.common.data.SeverityDTO;
import com.melsaro.diagnostics.common.data.capture.FragmentTag;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleDepot;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleManager;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventVisitor;
import com.melsaro.diagnostics.common.data.captureevents.CorrelationDataUtil;
import com.melsaro.diagnostics.common.data.captureevents.IApplicationDiscoveryEvent;
import com.melsaro.diagnostics.common.data.captureevents.IBeginSmokeTestEvent;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentSOAPFaultEvent;
import com.melsaro.diagnostics.common.data.captureevents.IFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IInvocationAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IJVMHeapEvent;
import com.melsaro.diagnostics.common.data.captureevents.ILWMDEndSamplesEvent;
import com.melsaro.diagnostics.common.data.captureevents.ILWMDSampleEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteFragmentEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IRemoteMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IThreadSampleEvent;
import com.melsaro.diagnostics.common.data.captureevents.IThreadedEvent;
import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.SingletonCaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ServerSideFragmentIdentifiers;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.net.mediator.IIncomingEventStream;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.FourIntIntTokenTable;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IDataBlockProcessor;
import com.melsaro.diagnostics.ec.api.IFragmentInstanceListener;
import com.melsaro.diagnostics.ec.api.IRemoteCorrelationData;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.ec.lwmd.LWMDException;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.RemoteMethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TreeUpdateException;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.List;

//This class represents a Probe and all of the data records that are received from it.
//The probe is represented by a ProbeNode; this entity owns the ProbeNode.
public class ProbeCorrelator extends CaptureEventVisitor.DefaultToUnsupported implements CaptureEventVisitor {
	Logger lwmdInputLogger = LoggerManager.getLogger("Correlation.LWMD.Input");
	Logger lwmdOutputLogger = LoggerManager.getLogger("Correlation.LWMD.Output");
	private final Executor correlationExecutor;
	private final CaptureEventStream eventFactory;
	protected final CorrelationMetrics correlationMetrics;
	private final Logger logger;
	private final FragmentManager fragmentManager;
	private final CorrelationTask correlationTask;
	protected final IStringSymbolTableGen globalSymbolTable;
	protected final TxnInfoTable txnInfoTable;
	protected final TimeManager timeManager;
	protected final IFragmentInstanceListener externalStorageManager; //holds the fragment instance listener
	protected final RemoteTokenCorrelator tokenCorrelator;
	protected final IFragmentRuleDepot fragmentRuleDepot;
	protected final IURIAggregator uriAggregator;
	private final GroupBy myGroupBy;
	public final CorrelationProbeNode probeNode;
	private final ProbeInfo probeInfo;
	private final ProbeId probeId;
	final NodeCache nodeCache;
	protected final IFlushableQueueManager qManager;
	

	protected PropertiesUtil properties;

	private LWMDData lwmdData = null;

	private IIncomingEventStream eventStream;

	protected final MonitoredQueue aggregationQueue;

	private ICaptureEvent lastEventRead;
	
	protected int MethodId;

	public ProbeCorrelator(PropertiesUtil properties_, ProbeInfo probeInfo_,
													final MonitoredQueue aggregationQueue_, final CorrelationMetrics correlationMetrics_, Executor correlationExecutor_,
													final IIncomingEventStream eventStream_, final FragmentManager fragmentManager_,
													final IStringSymbolTableGen globalSymbolTable_, final TxnInfoTable txnInfoTable_,
													final TimeManager timeManager_, final IFragmentInstanceListener externalStorageManager_,
													final RemoteTokenCorrelator remoteTokenCorrelator_, final IFragmentRuleDepot ruleDepot, final IURIAggregator uriAggregator_,
													final IFlushableQueueManager qManager_) {
		this.probeNode = new CorrelationProbeNode(probeInfo_);
		this.aggregationQueue = aggregationQueue_;
		this.correlationExecutor = correlationExecutor_;
		this.fragmentManager = fragmentManager_;
		this.correlationMetrics = correlationMetrics_;
		this.globalSymbolTable = globalSymbolTable_;
		this.txnInfoTable = txnInfoTable_;
		this.timeManager = timeManager_;
		this.externalStorageManager = externalStorageManager_;
		this.tokenCorrelator = remoteTokenCorrelator_;
		this.fragmentRuleDepot = ruleDepot;
		this.uriAggregator = uriAggregator_;
		this.MethodId = 0;
		this.qManager = qManager_;


		this.properties = properties_;
		String groupId = properties_.getProperty_nolog("customername", null);
		this.myGroupBy = GroupBy.createGroupBy(groupId, null);

		this.eventStream = eventStream_;

		eventFactory = new SingletonCaptureEventStream() {
					public IBeginSmokeTestEvent newIBeginSmokeTestEvent() {
						return new IBeginSmokeTestEvent.StandardImpl();
					}
				};

		if (null != eventStream_)
			eventStream_.setCaptureEventStream(eventFactory);
		if (null != correlationExecutor_) {
			final String useThrift = System.getenv("USE_THRIFT");
			if(Boolean.parseBoolean(useThrift) || properties_.getProperty("event.channel.thrift", false))
				this.correlationTask = new ReadObjectsCorrelationTask();
			else
				this.correlationTask = new CorrelationTask();
		} else
			this.correlationTask = null;
		this.logger = LoggerManager.getLogger("Correlation");
		this.lwmdData = new LWMDData(probeInfo_, 0);
		this.nodeCache = probeNode.getNodeCache();

		if (null != fragmentManager_)
			fragmentManager_.addProbeCorrelator(this);
		
		this.probeInfo = probeInfo_;
		
		this.probeId = new ProbeId(this.probeInfo.getProbeName(),this.probeInfo.getProbeGroup(),this.probeInfo.getSystemGroup(),
				this.probeInfo.getProbeType(),"","",null,this.probeInfo.getServiceName(),this.probeInfo.getProbeHostName());
	}

	private int getTxnId(final IFragmentStartEvent fragmentStart) {
		int txnNameId, sessionId, hostId, locationId;
		if ((0L != fragmentStart.getTransactionInstanceId()) && (-1 != fragmentStart.getTxnNameToken())) {
			final IStringSymbolTable probeSymbolTable = this.probeNode.getProbeInfo().symbolTable;
			String txnName;

			txnName = probeSymbolTable.getString(fragmentStart.getTxnNameToken());
			if (null != txnName)
				txnNameId = this.globalSymbolTable.getToken(txnName);
			else
				txnNameId = -1;

			sessionId = -1;
			hostId = -1;
			locationId = -1;

			final String runId = this.probeNode.getProbeInfo().currentState().runId;
			if (null != runId)
				sessionId = this.globalSymbolTable.getToken(runId);

			if ((-1 != fragmentStart.getSessionNameToken()) && (-1 != fragmentStart.getHostNameToken())
					&& (-1 != fragmentStart.getLocationNameToken())) {
				sessionId = getGlobalSymbolToken(fragmentStart.getSessionNameToken(), "session name");
				hostId = getGlobalSymbolToken(fragmentStart.getHostNameToken(), "host name");
				locationId = getGlobalSymbolToken(fragmentStart.getLocationNameToken(), "location name");
			}

			try {
				return this.txnInfoTable.getId(sessionId, txnNameId, hostId, locationId);
			} catch (final FourIntIntTokenTable.TableOverflowException toe) {
				this.logger.log(2, "too many unique transactions, treating VU/BPM as real user");
			}
		}
		
		return -1;
	}

	private int getGlobalSymbolToken(final int token, final String tokenType) {
		final ProbeInfo probeInfo = this.probeNode.getProbeInfo();
		final String globalSymbolToken = probeInfo.symbolTable.getString(token);
		if (null == globalSymbolToken) {
			final StringBuilder builder = new StringBuilder("Missing symbol for fragmentStart ").append(tokenType)
					.append(" token: ").append(token).append("; ");

			builder.append(probeInfo.getProbeTypeName()).append(" Probe ");
			builder.append(probeInfo.getProbeName());
			builder.append(" on ").append(probeInfo.getProbeHostName());
			
			throw new IllegalStateException(builder.toString());
		}

		return this.globalSymbolTable.getToken(globalSymbolToken);
	}

	public void visitHttpFragmentStartEvent(final IHttpFragmentStartEvent fragmentStart) {
		
		final int txnId = this.getTxnId(fragmentStart);
		final int threadId = fragmentStart.getThreadId();
		FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, true, txnId, fragmentStart
				.getTransactionInstanceId(), threadId);
			
		fragmentNode = this.insertFragmentStartEvent(threadId,fragmentStart.getTransactionType(), fragmentNode, fragmentStart.getTimeInMicroseconds());
			
		fragmentNode.setFragmentStartTime(fragmentStart.getTimeInMicroseconds());
		fragmentNode.cpuStartTime = fragmentStart.getCpuTimeInMicroseconds();
		fragmentNode.setURIToken(fragmentStart.getURIToken());
		fragmentNode.setLocationIdToken(fragmentStart.getLocationIdToken());
		fragmentNode.setTxnIdToken(fragmentStart.getTxnIdToken());
		fragmentNode.setTxnExecUniqueId(fragmentStart.getTxnExecUniqueId());

		final String serviceName = this.probeNode.getProbeInfo().symbolTable.getString(fragmentStart.getServiceNameToken());
		this.probeId.serviceName = serviceName;
		this.probeInfo.setServiceName(serviceName);
		
		fragmentNode.inboundDiagArg = fragmentStart.getDiagArg();
		if(fragmentNode.inboundDiagArg != null) {
			fragmentNode.setType(MethodArgs.getTargetType(fragmentNode.inboundDiagArg));
		}
		
		fragmentNode.setFragmentLocalValue("WS_consumer_id", fragmentStart.getRemoteConsumerId());
	}

	public void visitHttpFragmentEndEvent(final IHttpFragmentEndEvent fragmentEnd) {
		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, fragmentEnd
				.getTransactionInstanceId(), fragmentEnd.getThreadId());
		if (null != fragmentNode) {
			fragmentNode.setURIToken(fragmentEnd.getURIToken());
			fragmentNode.update(fragmentEnd);
			this.finishFragmentEnd(fragmentNode);
		}
	}

	public void visitAppliationDiscoveryEvent(final IApplicationDiscoveryEvent event) {
		FragmentInstanceNode fragmentNode;
		
		fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, event.getTransactionInstanceId(),
				event.getThreadId());

		if (null == fragmentNode) {
			InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, this.probeNode.getProbeInfo() + " discovery event",
					null, Long.MAX_VALUE).warning(
					"Probe " + this.probeNode.getProbeInfo() + " sent an Application Discovery event outside of a Fragment!");
			return;
		}
		fragmentNode.applicationNameToken = event.getNameToken();
		fragmentNode.applicationVersionToken = event.getVersionToken();

	}

	public void visitRemoteFragmentStartEvent(final IRemoteFragmentStartEvent remoteStart) {
		final CorrelationDataUtil.Fields fields = CorrelationDataUtil.getFields(remoteStart.getCorrelationData());
		if (this.logger.isEnabledFor(5)) {
			this.logger.debug("Correlation fields: [" + fields + "]");
		}
		
		FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, true, -1, 0L, remoteStart.getThreadId());
		fragmentNode = this.insertFragmentStartEvent(remoteStart.getThreadId(), 1, fragmentNode, remoteStart.getTimeInMicroseconds());
		fragmentNode.setFragmentStartTime(remoteStart.getTimeInMicroseconds());
		fragmentNode.cpuStartTime = remoteStart.getCpuTimeInMicroseconds();
		fragmentNode.setURIToken(remoteStart.getUriToken());
		
		fragmentNode.inboundDiagArg = remoteStart.getDiagArg();
		if(fragmentNode.inboundDiagArg != null) {
			fragmentNode.setType(MethodArgs.getTargetType(fragmentNode.inboundDiagArg));
		} else {			
			if(fields.callerProbeTarget != null && remoteStart.getRemoteConsumerId() != null) {
				fragmentNode.setType(TechnologyTypes.WEB_SERVICE.name);
			}
		}

		final String serviceName = this.probeNode.getProbeInfo().symbolTable.getString(remoteStart.getServiceNameToken());
		this.probeId.serviceName = serviceName;
		this.probeInfo.setServiceName(serviceName);

		fragmentNode.setCorrelationToken(fields.crossTierToken);
		fragmentNode.callerProbeTarget = fields.callerProbeTarget;
		fragmentNode.topologyIdentifiers = fields.topologyIdentifiers;
		fragmentNode.bizTxnStartIdentifiers = fields.bizTxnStartIdentifiers;
		
		fragmentNode.setFragmentLocalValue("WS_consumer_id", remoteStart.getRemoteConsumerId());
		
		tokenCorrelator.updateFragmentNode(this.probeNode, fragmentNode);
		
	}

	public void visitRemoteFragmentEndEvent(final IRemoteFragmentEndEvent remoteEnd) {
		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, true, -1, 0L, remoteEnd
				.getThreadId());
		if (null != fragmentNode) {
			fragmentNode.update(remoteEnd);
			fragmentNode.adjustedEndTime = remoteEnd.getAdjustedEndTime();
			fragmentNode.setURIToken(remoteEnd.getURIToken());

			if (fragmentNode.isRemoteComplete()) {
				final IRemoteCorrelationData data = fragmentNode.getRemoteCorrelationData();
				this.fragmentManager.moveFragment(fragmentNode, data.getTxnId(), data.getTxnInstanceId());
				this.tokenCorrelator.cancelCorrelationTask(fragmentNode);
			}

			this.finishFragmentEnd(fragmentNode);
		}
	}

	public void visitMethodStartEvent(final IMethodStartEvent methodStart) {
		final MethodInstanceNode methodNode = new MethodInstanceNode(methodStart, this.probeNode.getProbeInfo());
		this.insertMethodStartEvent(methodStart, methodNode);
	}

	public void visitMethodEndEvent(final IMethodEndEvent methodEnd) {
		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, methodEnd
				.getTransactionInstanceId(), methodEnd.getThreadId());
		if (null != fragmentNode) {
			if( fragmentNode.remoteNode != null && methodEnd instanceof IRemoteMethodEndEvent) {
				fragmentNode.remoteNode = null;
			}
			this.nodeCache.threadNode.lastMethodTime = methodEnd.getTimeInMicroseconds();

			MethodInstanceNode searchNode = fragmentNode.getInsertSearchNode();
			if (null != searchNode) {
				for (;;) {
					final int lastEventInstanceId = fragmentNode.getLastStackElement().getEventInstance();
					try {
						if (methodEnd.getStartEventInstanceId() == lastEventInstanceId) {
							searchNode.update(methodEnd);

							if (methodEnd.isWebServiceOperation()) {
								final MethodInfoTable methodInfoTable = probeNode.getProbeInfo().methodInfoTable;
								final int methodId = searchNode.getMethodId();
								final MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData) methodInfoTable.getData(methodId);
								if (methodData != null) {
									fragmentNode.setType(TechnologyTypes.WEB_SERVICE.name);
									fragmentNode.setTypeSpecificNameToken(methodData.argumentId);
								}
							}

							// set the first exception of interest
							if (searchNode.exceptionOfInterest && fragmentNode.getFirstExceptionType() == null) {
								fragmentNode.setFirstExceptionType(searchNode.exceptionType );
							}

							fragmentNode.eventCount.increment();
							this.fragmentManager.fragmentUpdated(this.nodeCache, fragmentNode);

							if (searchNode.parent == fragmentNode) {
								fragmentNode.popInsertSearchNode();
								if (fragmentNode.isPseudoFragment) {
									fragmentNode.pseudoFragmentEnded(methodEnd.getTimeInMicroseconds(), methodEnd.getCpuTimeInMicroseconds());
									this.finishFragmentEnd(fragmentNode);
								}
							} else {
								fragmentNode.popInsertSearchNode();
							}
							return;
						}
					} catch (final TreeUpdateException tue) {
						// the fragment can no longer be updated, so it is dropped
						this.fragmentManager.removeFragment(this.nodeCache, fragmentNode);
						this.probeNode.getProbeInfo().activeFragmentCounter.decrement();
						this.probeNode.getProbeInfo().activeNodeCounter.increment(0L
								- fragmentNode.getNodeCount().longValue());
						InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION,this.probeNode.getProbeInfo() + " dropped fragment due to "+tue.getMessage(), null, 
								Long.MAX_VALUE).warning("Probe " + this.probeNode.getProbeInfo() + " dropped fragment. Reason: " + tue.getMessage());  
						return;
					}

					// no match: drop the unfinished method and continue with its parent
					fragmentNode.popInsertSearchNode();
					searchNode.parent.removeChild(searchNode);
					this.probeNode.getProbeInfo().droppedEventCount.increment();
					if (searchNode.parent == fragmentNode) {
						this.probeNode.getProbeInfo().droppedEventCount.increment();
						return;
					}
					searchNode = (MethodInstanceNode) searchNode.parent;
				}
			}
		}
		this.probeNode.getProbeInfo().droppedEventCount.increment();
		return;
	}

	public void visitThreadSampleEvent(final IThreadSampleEvent sampleEvent) {
	}

	public void visitRemoteMethodStartEvent(final IRemoteMethodStartEvent remoteStart) {
		final CorrelationDataUtil.Fields fields = CorrelationDataUtil.getFields(remoteStart.getCorrelationToken());
		if (this.logger.isEnabledFor(5)) {
			this.logger.debug("Correlation fields [" + fields + "]");
		}
		
		if( fields == null || fields.crossTierToken == null) {
			remoteStart.initIRemoteMethodStartEvent(remoteStart.getTargetInfoToken(), null);
		} else if(fields.crossTierToken.length <= 1) {
			remoteStart.initIRemoteMethodStartEvent(remoteStart.getTargetInfoToken(), null);
		} else {
			remoteStart.initIRemoteMethodStartEvent(remoteStart.getTargetInfoToken(), fields.crossTierToken);
		}

		// the correlation fields are optional and may be missing
		final RemoteMethodInstanceNode remoteNode = new RemoteMethodInstanceNode(remoteStart, this.probeNode.getProbeInfo());
		remoteNode.setCallerProbeTarget(fields != null ? fields.callerProbeTarget : null);
		final FragmentInstanceNode fragmentNode = this.insertMethodStartEvent(remoteStart, remoteNode);
		
		if (fragmentNode != null) {
			if(fragmentNode.remoteNode != null) {
				fragmentNode.convertNestedRemote();
			}
			fragmentNode.remoteNode = remoteNode;
			
			if(fields != null && fields.topologyIdentifiers != null) {
				fragmentNode.firstHopCorrelator = fields.topologyIdentifiers;
			}
		}

		if ((null != remoteStart.getCorrelationToken()) && (null != fragmentNode)) {
			this.tokenCorrelator.updateToken(remoteNode, fragmentNode, this.probeNode);
		}
	}

	public void visitRemoteMethodEndEvent(final IRemoteMethodEndEvent remoteEnd) {
		visitMethodEndEvent(remoteEnd);
	}

	public void visitFragmentSOAPFaultEvent(final IFragmentSOAPFaultEvent event) {
		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, event
				.getTransactionInstanceId(), event.getThreadId());
		if (null == fragmentNode) {
			InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION, this.probeNode.getProbeInfo() + " SOAP fault event")
					.warning(
							"Probe " + this.probeNode.getProbeInfo()
									+ " sent a SOAP fault event outside of a fragment.");
			return;
		}

		if (-1 == event.getCodeToken()) {
			InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION,
					this.probeNode.getProbeInfo() + " SOAP fault event w/o code").warning(
					"Probe " + this.probeNode.getProbeInfo() + " sent a SOAP fault event without a fault code.");
			return;
		}
		
		if (null != fragmentNode.soapFaultData) {
			InfrequentLogger
					.getOnceAndOnlyOnceLogger(Loggers.CORRELATION,
							this.probeNode.getProbeInfo() + " duplicate SOAP fault event")
					.warning(
							"Probe " + this.probeNode.getProbeInfo()
									+ " sent a duplicate SOAP fault event. The earlier event will be ignored.");
		}

		fragmentNode.soapFaultData = new SOAPFaultData(event.getCodeToken(), event.getDescription(), event.getDetails());
		fragmentNode.setFragmentLocalValue("WS_SOAP_payload", event.getPayload());
	}

	public void visitFragmentAttributeEvent(final IFragmentAttributeEvent event) {
		MethodId = 0;
		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, event
				.getTransactionInstanceId(), event.getThreadId());
		if (null == fragmentNode) {
			InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION,
					this.probeNode.getProbeInfo() + " Fragment Attribute").warning(
					"Probe " + this.probeNode.getProbeInfo() + " sent a fragment attribute outside of a fragment.");
			return;
		}

		final String name = event.getAttributeName();
		if (null == name) {
			InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.CORRELATION,
					this.probeNode.getProbeInfo() + " Fragment attribute w/o name").warning(
					"Probe " + this.probeNode.getProbeInfo() + " sent a fragment attribute without a name.");
			return;
		}
		
		fragmentNode.setFragmentLocalValue(name, event.getAttributeValue());
	}

	public void visitInvocationAttributeEvent(final IInvocationAttributeEvent invAttribute) {

		final FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, false, -1, invAttribute
				.getTransactionInstanceId(), invAttribute.getThreadId());
		if (null != fragmentNode) {
			final MethodInstanceNode searchNode = fragmentNode.getInsertSearchNode();
			if (null != searchNode) {
				if (invAttribute.getAttributeName().equalsIgnoreCase("LogTrace")) {
					final LogMessage logMessage = this.createLogMessage(invAttribute);
					if (logMessage != null) {
						this.qManager.getFlushableQueue(IFlushableQueue.FlushableQueueName.LogTrace, probeId.getId()).add(logMessage);
					}
					return;
				}

				final int lastEventInstanceId = fragmentNode.getLastStackElement().getEventInstance();
				if (invAttribute.getStartEventInstance() == lastEventInstanceId) {
						searchNode.update(invAttribute);
						return;
				}
			}
		}
		this.probeNode.getProbeInfo().droppedEventCount.increment();
	}

	// creates the log message DTO object from a LogTrace attribute
	private LogMessage createLogMessage(final IInvocationAttributeEvent event) {
		final LogMessageDTO logMessage = new LogMessageDTO();

		// parse the attribute to create the logMessage
		final String[] s = event.getAttributeValue().split("\u0005");
		if (s.length != 5) {
			LoggerManager.severe(ProbeCorrelator.class, "Error in parse LogTraceData from Agent");
			return null;
		}

		// if stack trace is there, split the message to capture it
		if (s[1].contains("\u0006")) {
			final String[] ss = s[1].split("\u0006");
			logMessage.setMessage(ss[0]);
			logMessage.setStack(ss[1]);
		} 
		else {
			logMessage.setMessage(s[1]);
		}

		final String srId = s[2];
		final String instId = s[3];
		final Long time = Long.decode(s[4]);

		logMessage.setProbeID (probeId.getLongHash());
		logMessage.setInstanceID(instId);
		logMessage.setMethodOrder(++MethodId);
		logMessage.setServiceRequest(srId);
		logMessage.setLogMessageTimestamp(time);

		final String severity = s[0].toLowerCase();
		short severityMapping;
		if ("error".equals(severity) || "severe".equals(severity) || "fatal".equals(severity) || "critical".equals(severity)
				|| "emergency".equals(severity))
			severityMapping = 5;
		else if ("warn".equals(severity) || "warning".equals(severity) || "alert".equals(severity))
			severityMapping = 4;
		else if ("info".equals(severity) || "config".equals(severity) || "notice".equals(severity) || "information".equals(severity))
			severityMapping = 3;
		else if ("debug".equals(severity) || "fine".equals(severity))
			severityMapping = 2;
		else if ("trace".equals(severity) || "finer".equals(severity) || "finest".equals(severity) || "verbose".equals(severity))
			severityMapping = 1;
		else
			severityMapping = 5;

		final LogMessage.Severity severityDTO = new SeverityDTO(severity, severityMapping);

		logMessage.setSeverity(severityDTO);

		logMessage.setInstrumentationLocationId(1);
		logMessage.setInstrumentationClass("Logger");
		logMessage.setInstrumentationMethod("log");

		return logMessage;
	}

	public void visitBeginSmokeTest(final IBeginSmokeTestEvent event) {
		fragmentManager.handleSmokeTestEvent(event);
	}
	
	public void addEvents(final ICaptureEvent[] events) {
		for (final ICaptureEvent event : events)
			event.visit(this);
	}

	public void visitUnhandledEvent(final ICaptureEvent event) {
		this.logger.log(2, "unhandled event: " + event.getEventType());
	}

	// -------------------------------------------------------------------------
	// private support methods
	// -------------------------------------------------------------------------

	private FragmentInstanceNode insertFragmentStartEvent(final int threadId,
																												final int eventTxnType,
																												FragmentInstanceNode fragmentNode,
																												final long fragmentStartTime) {
		if ((null != fragmentNode) && (!fragmentNode.isPseudoFragment) && (!fragmentNode.isRemoteFragment())) {
			fragmentNode.forceEnded(fragmentStartTime);
			this.probeNode.getProbeInfo().droppedEventCount.increment(fragmentNode.eventCount.longValue());
			this.nodeCache.threadNode.removeChild(fragmentNode);
			if(fragmentNode instanceof TimeoutFragmentInstanceNode) {
				((TimeoutFragmentInstanceNode)fragmentNode).removeFromList();
			}
		}

		fragmentNode = this.fragmentManager.createFragmentNode(this.nodeCache, threadId, false);
		fragmentNode.eventCount.increment();
		fragmentNode.transactionType = eventTxnType;

		return fragmentNode;
	}

	// finishFragmentEnd finishes the work of a *FragmentEnd.
	private void finishFragmentEnd(final FragmentInstanceNode fragmentNode) {
		fragmentNode.eventCount.increment();

		MethodInstanceNode unfinishedMethod = fragmentNode.getInsertSearchNode();
		while (null != unfinishedMethod) {
			unfinishedMethod.parent.removeChild(unfinishedMethod);
			this.probeNode.getProbeInfo().droppedEventCount.increment();
			unfinishedMethod = (unfinishedMethod.parent == fragmentNode) ? null : (MethodInstanceNode) unfinishedMethod.parent;
		}

		if (!fragmentNode.isRemoteFragment() || fragmentNode.isRemoteComplete() || fragmentNode.hasEnded()) {
			this.fragmentManager.fragmentEnded(fragmentNode);
		}
		
		if (null != fragmentRuleDepot) {
			handleFragmentRules(fragmentNode);
		}
	}
	
	private FragmentInstanceNode insertMethodStartEvent(
		final IMethodStartEvent methodStart, final MethodInstanceNode methodNode)
	{
		FragmentInstanceNode fragmentNode = this.fragmentManager.getFragment(this.nodeCache, methodStart
				.getTransactionInstanceId() == 0L, -1, methodStart.getTransactionInstanceId(), methodStart.getThreadId());
		if (null == fragmentNode) {
			if (0L != methodStart.getTransactionInstanceId()) {
				this.probeNode.getProbeInfo().droppedEventCount.increment();
				return null;
			}

			fragmentNode = this.fragmentManager.createFragmentNode(this.nodeCache, methodStart.getThreadId(), true);
			fragmentNode.setFragmentStartTime(methodStart.getTimeInMicroseconds());
			fragmentNode.cpuStartTime = methodStart.getCpuTimeInMicroseconds();
		} 
		
		final MethodData methodData = methodNode.getMethodData(this.probeNode.getProbeInfo().symbolTable, this.probeNode.getProbeInfo().methodInfoTable);
		final String rename = LayerData.getFragmentRename(methodData.getLayerData().getLayerName());
		if (rename != null) {
			fragmentNode.setRename(rename);
		}

		// record the time of the latest method event on the thread
		this.nodeCache.threadNode.lastMethodTime = methodStart.getTimeInMicroseconds();

		final MethodInstanceNode insertSearchNode = fragmentNode.getInsertSearchNode();
		if (null != insertSearchNode) {
			MethodInstanceNode targetSearchNode = insertSearchNode;

			for (;;) {
				if (methodStart.getDepth() > fragmentNode.getLastStackElement().getDepth()) {
					targetSearchNode.addChild(methodNode);
					fragmentNode.pushInsertSearchNode(methodStart, methodNode);
					fragmentNode.incrementNodeCount(methodNode);
					fragmentNode.eventCount.increment();
					break;
				}

				this.probeNode.getProbeInfo().droppedEventCount.increment();
				targetSearchNode.parent.removeChild(targetSearchNode);

				fragmentNode.popInsertSearchNode();
				if (targetSearchNode.parent != fragmentNode) {
					targetSearchNode = (MethodInstanceNode) targetSearchNode.parent;
				} else {
					fragmentNode.addChild(methodNode);
					fragmentNode.pushInsertSearchNode(methodStart, methodNode);
					fragmentNode.incrementNodeCount(methodNode);
					fragmentNode.eventCount.increment();
					break;
				}
			}
		} else {
			fragmentNode.addChild(methodNode);
			fragmentNode.pushInsertSearchNode(methodStart, methodNode);
			fragmentNode.incrementNodeCount(methodNode);
			fragmentNode.eventCount.increment();
		}

		this.fragmentManager.fragmentUpdated(this.nodeCache, fragmentNode);
		
		return fragmentNode;
	}

	private void serializationException(final Exception e) {
		this.logger.warning(this.probeNode.getProbeInfo().getProbeLogName() + ": error reading event data:" + e
				+ ((null != this.lastEventRead) ? (" last event read: " + this.lastEventRead) : ""));
		this.eventStream.close();
		synchronized (this.correlationTask) {
			this.eventStream = null;
		}
	}

	@InstrumentationPoint(layer = "Correlation", detail = "disabled")
	public void processDataBlock() {
		
		synchronized (this.correlationTask) {
			if (null == this.eventStream)
				return;
		}

		
		
		this.nodeCache.roughCurrentTimeMillis = System.currentTimeMillis();
		
		final long initialDroppedCount = this.probeNode.getProbeInfo().droppedEventCount.longValue();
		
		try {
			try {
				this.correlationTask.readAndHandleEvents();
			} catch (final BufferUnderflowException bue) {
				this.serializationException(bue);
			} catch (final BufferOverflowException boe) {
				this.serializationException(boe);
			} catch (final IOException ioe) {
				this.serializationException(ioe);
			}
		} finally {
			final long delta = this.probeNode.getProbeInfo().droppedEventCount.longValue() - initialDroppedCount;
			if (null != this.correlationMetrics) {
				synchronized (this.correlationMetrics.droppedEventCount) {
					this.correlationMetrics.droppedEventCount.increment(delta);
				}
			}
		}
	}

	private void visitEvent(final ICaptureEvent event) {
		event.visit(this);
	}

	@InstrumentationPoint(layer = "Correlation", detail = "disabled")
	public void processDataBlockThrift() {
		synchronized (this.correlationTask) {
			if (null == this.eventStream)
				return;
		}

		this.nodeCache.roughCurrentTimeMillis = System.currentTimeMillis();

		final long initialDroppedCount = this.probeNode.getProbeInfo().droppedEventCount.longValue();

		final long delta = this.probeNode.getProbeInfo().droppedEventCount.longValue() - initialDroppedCount;
		if (null != this.correlationMetrics) {
			synchronized (this.correlationMetrics.droppedEventCount) {
				this.correlationMetrics.droppedEventCount.increment(delta);
			}
		}
	}

	public void visitJVMHeapEvent(IJVMHeapEvent event) {
		lwmdData.getProbe().totalLWMDHeapCounter.increment();
		lwmdInputLogger.io("Got Event: Probe=" + lwmdData.getProbe() + " " + event);
		
		try {
			lwmdData.setJVMHeapData(event);
		} catch(LWMDException e) {
			logger.warning(e.getMessage());
		}
	}

	public void visitLWMDSampleEvent(ILWMDSampleEvent event) {
		lwmdData.getProbe().totalLWMDSampleCounter.increment();
		lwmdInputLogger.io("Got Event: Probe=" + lwmdData.getProbe() + " " + event);
		
		try {
			lwmdData.addSampleData(event);
		} catch(LWMDException e) {
			logger.warning(e.getMessage());
		}
	}
	
	
	public void visitLWMDEndSamplesEvent(ILWMDEndSamplesEvent event) {
		lwmdData.getProbe().totalLWMDEndSampleCounter.increment();
		lwmdInputLogger.io("Got Event: Probe=" + lwmdData.getProbe() + " " + event);
		
		//Sanity checks!
		long eventTimestamp;
		if(timeManager != null) { //sometimes this is null
			eventTimestamp = timeManager.adjustTime(lwmdData.getProbe().timeInfo, 0, new OpalTimestamp(3, event.getSampleTimestamp())).time;
		} else {
			eventTimestamp = event.getSampleTimestamp();
		}
		
			if(lwmdData.getTimestamp() != eventTimestamp) {
			logger.warning("Recieved event with incorrect timestamp: " + event + " while existing timestamp was " + lwmdData.getTimestamp());
		}
		
		if(lwmdData.getSampleDataList().size() != event.getEventCount()) {
			logger.warning("Expected " + event.getEventCount()+ " events, got " + lwmdData.getSampleDataList().size() );
		}
		
		//Queue, log, and start a new lwmdData cache
		aggregationQueue.enqueue(lwmdData);
		lwmdOutputLogger.io("Queuing: " + lwmdData.toString());
		
		lwmdData = new LWMDData(probeNode.getProbeInfo(), 0);
	}
	
	// -------------------------------------------------------------------------
	// private data members and nested classes
	// -------------------------------------------------------------------------

	public IDataBlockProcessor getCorrelationTask() {
		return this.correlationTask;
	}

	private class CorrelationTask implements Runnable, IDataBlockProcessor {
		private boolean waitingForExecution;

		private CorrelationTask() {
			this.waitingForExecution = false;
		}

		public void readAndHandleEvents() throws IOException {
			int eventCount;
			boolean firstEventInBlock = true;
			ICaptureEvent event = null;

			eventCount = ProbeCorrelator.this.eventStream.getAvailableEventCount();

			for (int i = 0; i < eventCount; ++i) {
				event = ProbeCorrelator.this.eventStream.nextEvent();
				ProbeCorrelator.this.lastEventRead = event;

				if (null != event) {
					if (ProbeCorrelator.this.logger.isEnabledFor(4))
						ProbeCorrelator.this.logger.io("probe: " + ProbeCorrelator.this.probeNode.getProbeInfo().getProbeName()
								+ " event: " + event);

					if (firstEventInBlock && (event instanceof IThreadedEvent)) {
						final ProbeInfo probeInfo = ProbeCorrelator.this.probeNode.getProbeInfo();
						final long adjustedTime = probeInfo.timeInfo.adjustTime(2, ((IThreadedEvent) event)
								.getTimeInMicroseconds() / 1000);
						probeInfo.recordEventTimeDelta(adjustedTime);
						firstEventInBlock = false;
					}

					visitEvent(event);
				}
			}
		}

		public synchronized void dataBlockAvailable() {
			if (!this.waitingForExecution) {
				if (null == ProbeCorrelator.this.eventStream)
					return;

				try {
					this.waitingForExecution = true;
					ProbeCorrelator.this.correlationExecutor.execute(ProbeCorrelator.this.correlationTask);
				} catch (final InterruptedException ie) {
					ProbeCorrelator.this.logger.severe("error enqueueing correlation task for probe "
							+ ProbeCorrelator.this.probeNode.getProbeInfo().getProbeName());
				}
			}
		}

		// -------------------------------------------------------------------------
		// Runnable interface
		// -------------------------------------------------------------------------

		public void run() {
			try {
				try {
					ProbeCorrelator.this.probeNode.treeLock.acquire();
				} catch (final InterruptedException ie) {
					ProbeCorrelator.this.logger.warning("interrupted tyring to acquire tree lock: " + ie.toString());
					return;
				}
				
				try {
					ProbeCorrelator.this.processDataBlock();
				} finally {
					ProbeCorrelator.this.probeNode.treeLock.release();
				}

				try {
					synchronized (this) {
						if ((null != ProbeCorrelator.this.eventStream) && (ProbeCorrelator.this.eventStream.hasFullDataBlock())) {
							try {
								ProbeCorrelator.this.correlationExecutor.execute(ProbeCorrelator.this.correlationTask);
							} catch (final InterruptedException ie) {
								ProbeCorrelator.this.logger.severe("error enqueueing correlation task for probe "
										+ ProbeCorrelator.this.probeNode.getProbeInfo().getProbeName());
							}
						} else
							this.waitingForExecution = false;
					}
				} catch (final IOException ioe) {
					ProbeCorrelator.this.serializationException(ioe);
					synchronized (this) {
						this.waitingForExecution = false;
					}
				}
			} catch (final Throwable error) {
				ProbeCorrelator.this.logger.severe("unhandled error in processing probe events", error);
				synchronized (this) {
					this.waitingForExecution = false;
				}
			}
		}
	}

	private class ReadObjectsCorrelationTask extends CorrelationTask {
		private ReadObjectsCorrelationTask() {
		}

		public void readAndHandleEvents() throws IOException {
			final List<ICaptureEvent> events = ProbeCorrelator.this.eventStream.handleEvents();
			for (final ICaptureEvent event : events) {
				ProbeCorrelator.this.visitEvent(event);
			}
		}
	}

	// private data members and nested classes
	private static final Long DEFAULT_HTTP_STATUS = 200L;

	private void handleFragmentRules(final FragmentInstanceNode fragmentNode) {
		final ProbeInfo probeInfo = this.probeNode.getProbeInfo();
		final ProbeData probeData = probeInfo.createProbeData();
		final ProbeGroupData groupData = probeInfo.createProbeGroupData();

		// setting the 'belongs to application' property of the probe instance
		probeData.updateBelongsToApplication(probeInfo.getBelongsToApplication());

		final IFragmentRuleManager ruleManager = this.fragmentRuleDepot.findRulesForProbe(this.myGroupBy, groupData, probeData);
		if (null != ruleManager) {			
			final FragmentTag tag = FragmentTag.createDefaultTag(ruleManager);
			
			final IFragmentRule.FragmentAccessor accessor = new IFragmentRule.FragmentAccessor() {
				public Object getFragmentElement(final int key) {
					switch (key) {
					case IFragmentRule.FRAGMENT_ID:
						final FragmentData fragmentData = fragmentNode.getFragmentData(probeInfo,
								ProbeCorrelator.this.uriAggregator);
						return ServerSideFragmentIdentifiers.constructFragmentIdentifier(
								probeData, fragmentData);
					case IFragmentRule.HTTP_STATUS:
						final String status = fragmentNode.getFragmentLocalValue("HTTP_status_code");
						return (null == status) ? DEFAULT_HTTP_STATUS : new Long(status);
					case IFragmentRule.PAYLOAD:
						return fragmentNode.getFragmentLocalValue("WS_SOAP_payload");
					case IFragmentRule.CONSUMER_ID:
						return fragmentNode.getFragmentLocalValue("WS_consumer_id");
					case IFragmentRule.LATENCY:
						return new Long(fragmentNode.getLatency());
					case IFragmentRule.CPU_USAGE:
						return new Long(fragmentNode.getCpuTime());
					default:
						throw new RuntimeException("FragmentAccessor: " + key + " not implemented");
					}
				}
			};

			tag.update(IFragmentRule.FRAGMENT_ID | IFragmentRule.LATENCY, accessor);

			if (0L <= fragmentNode.getCpuTime())
				tag.update(IFragmentRule.CPU_USAGE, accessor);

			if (null != fragmentNode.getFragmentLocalValue("WS_SOAP_payload"))
				tag.update(IFragmentRule.PAYLOAD, accessor);

			if (fragmentNode.isHttpFragment())
				tag.update(IFragmentRule.HTTP_STATUS, accessor);

			if (null != fragmentNode.getFragmentLocalValue("WS_consumer_id"))
				tag.update(IFragmentRule.CONSUMER_ID, accessor);

			if (tag.shouldCollectCallProfile()) {
				fragmentNode.markAsUserTagged();
			}
		}
	}
}
