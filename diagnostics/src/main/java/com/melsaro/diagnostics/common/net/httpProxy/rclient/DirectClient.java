package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;
import com.melsaro.diagnostics.common.util.DiagnosticsThreads;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.MaxThroughput;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.common.net.httpProxy.rclient.IResponseToRemoteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DirectClient {
	
    
    	private static boolean isErrorHappend = false;
    	private static int errorCode = -1;
    
        private static RemoteServer newRemoteServer;

	/**
	 * Constructor
	 * @param icsm For a HTTP connection
	 * @param queueManager Reference to the Flushable Queue Manager
	 * @param streamEncoderFactoryMap Stream Encoder Factories map
	 */
	public DirectClient( InternalCommSecurityManager icsm, IFlushableQueueManager queueManager, StreamEncoderFactoryMap streamEncoderFactoryMap) 
        {
		this.icsm = icsm;
		this.queueManager = queueManager;
		this.streamEncoderFactoryMap = streamEncoderFactoryMap;
        }

        public static boolean isErrorHappend() 
        {
            return isErrorHappend;
        }
        
        public static int getErrorCode() 
        {
            return errorCode;
        }
    
        
        public static void setNewRemoteServer(RemoteServer newRemoteServer) 
        {
            DirectClient.newRemoteServer = newRemoteServer;
        }
    
        public static void setErrorHappened(boolean errorHappend, int errorCode) 
        {
            DirectClient.isErrorHappend = errorHappend;
            DirectClient.errorCode = errorCode;
        }

	final ArrayList<Impl> impls = new ArrayList<Impl>();

	/** Reference to the Security class used to create http connections */
	private InternalCommSecurityManager icsm = null;

    	/** Flushable Queue Manager used to access all queues */
    	protected final IFlushableQueueManager queueManager;

    	/** Stream Encoder Factories map */
    	protected final StreamEncoderFactoryMap streamEncoderFactoryMap;

	/**
	 * Stops all command tasks but does not remove them from the client
	 */
	public synchronized void pause(){
		for (Impl impl : impls) {
			impl.stop();
		}
	}

	/**
	 * Restart all shutdown command tasks
	 */
	public synchronized void resume() {
		// notify the DirectClient that connection is restored
		notifyConnectionRestore();
        	for (Impl impl : impls) {
			impl.start();
		}
	}

	/**
	 * Creates, registers and starts a client for the given server without tracing.
	 */
	public synchronized void connect(PropertiesUtil props,
			com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent server, String oid, boolean defaultGzipReplies,
			int localPort) 
        {
                connect(props, server, oid, defaultGzipReplies, localPort, null, null);
        }

	/**
	 * Creates, registers and starts a client for the given server.
	 */
	public synchronized void connect(PropertiesUtil props,
			com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent server, String oid, boolean defaultGzipReplies,
			int localPort, IOnlineCacheTrace tracer, IResponseToRemoteListener responseToRemoteListener) 
        {
		try {
			Impl impl = new Impl(props, server, oid, defaultGzipReplies,
					localPort, icsm, queueManager, streamEncoderFactoryMap, tracer, responseToRemoteListener);
			impls.add(impl);
			impl.start();
		} catch (Exception e) {
			Loggers.WEBSERVER.severe("Unable to initialize "
					+ DirectClient.class + ": " + e,e);
		}
	}

	/**
	 * Stops all tasks and removes them from the client.
	 */
	public synchronized void disconnect() {
    	
		for (Impl impl : impls) {
			impl.stop();
		}
    	impls.clear();
	}
	
    // Notify all impls that connectivity is restored.
    public synchronized void notifyConnectionRestore() {
        for (Impl impl : impls) {
            impl.notifyConnectionRestore();
        }
    }

    // Notify all impls that connectivity is restored after re-registration.
    public synchronized void notifyConnectionRestoreAferReRegistration() {
        for (Impl impl : impls) {
            impl.notifyConnectionRestoreAferReRegistration();
        }
    }
	
	static class Impl {
		protected final Logger baseLogger;
		protected final Logger successLog;
		protected final Logger failLog;
		protected final Logger securityLog;
		protected final Logger localFailureLog;
		
		protected final MaxThroughput maxThroughput;
	
		private final int maxActiveConnections;
		private PooledExecutor executePool;
		
		private final boolean gzipReplies;
		private final URL localUrl;
		
		private final String oid;
		private final long errorSleepTime;
		private final RemoteHttpComponent server;

		private final String tenantId;

		private final String application_key;
		
		private final InternalCommSecurityManager icsm;
		
		// used to read properties for evaluating the command tasks
		PropertiesUtil props;
		
		// command tasks and their scheduled events by name
		private HashMap<ICommandTask.CommandTaskName, CommandTask> taskByName;
		private HashMap<ICommandTask.CommandTaskName, CommandTaskEvent> eventByName;
		
		protected final boolean disconnectOnNonSSL;
		
		private final InfrequentEventScheduler scheduler;

		protected final IOnlineCacheTrace tracer;

		protected final IFlushableQueueManager queueManager;
		
		protected final StreamEncoderFactoryMap streamEncoderFactoryMap;

		protected final IResponseToRemoteListener responseToRemoteListener;
        // Notified on connectivity restore
        private static final int WAIT_TIMEOUT = 5 * 60 * 1000;
        private volatile Object waitLock = new Object();
		private volatile Object waitReRegistrationLock = new Object();
		private boolean isNotified = false;
		private boolean isNotifiedAfterReRegistration = false;


		public static RemoteServer getNewRemoteServer() 
                {
                    return newRemoteServer;
                }

		public Impl(PropertiesUtil props, RemoteHttpComponent server, String oid, boolean defaultGzipReplies, int localPort, 
                     InternalCommSecurityManager icsm, IFlushableQueueManager queueManager, 
                     StreamEncoderFactoryMap streamEncoderFactoryMap, IOnlineCacheTrace tracer, IResponseToRemoteListener responseToRemoteListener) throws MalformedURLException 
                {
			this.props = props;
			
			this.baseLogger = LoggerManager.getLogger("dhttp");
			String successKey = "dhttp success on " + oid;
			String failKey = "dhttp failure on " + oid;
			this.successLog = InfrequentLogger.getInfrequentLogger(baseLogger, successKey, 
					failKey, Long.MAX_VALUE);
			this.failLog = InfrequentLogger.getInfrequentLogger(baseLogger, failKey, 
					successKey, InfrequentLogger.HOURLY);
			securityLog = InfrequentLogger.getInfrequentLogger(baseLogger, "dhttp-security", null, 60000);
			localFailureLog = InfrequentLogger.getInfrequentLogger(baseLogger, "dhttp-local-failure", null, 60000);		

			
			maxActiveConnections = props.getProperty("rhttp.max.active", 20);
			int maxErrors = props.getProperty("rhttp.errorMax", 1);
			
			errorSleepTime = props.getTimeDurationProperty("rhttp.errorSleep", 15000);
			
			maxThroughput = new MaxThroughput(maxErrors, errorSleepTime);

			gzipReplies = props.getProperty("rhttp.gzip.replies", defaultGzipReplies);
	        disconnectOnNonSSL = props.getProperty("rhttp.disconnect.nossl", false);
			localUrl = new URL("http://127.0.0.1:" + localPort);
            this.oid = oid;

			tenantId = props.getProperty("tenant.id");
			application_key = props.getProperty("application.name");
			this.server = server;
		this.icsm = icsm;

        	// use a dedicated instance configured with a thread count of 5
        	scheduler = InfrequentEventScheduler.createDedicatedInstance("DHTTP Client for '" + oid + "'", 5);

        	this.tracer = tracer;
            this.queueManager = queueManager;
            this.streamEncoderFactoryMap = streamEncoderFactoryMap;
        	this.responseToRemoteListener = responseToRemoteListener;
		
			// initialize the tasks based on the properties file
			initTasks(props);

			eventByName = new HashMap<ICommandTask.CommandTaskName, CommandTaskEvent>();
	
			Loggers.WEBSERVER.info("Starting command executor to commanding server at " + server + " for probe oid: " + oid);
		}

		public void setErrorHappenedValue(boolean errorHappened, int errorCode) 
                {
			DirectClient.setErrorHappened(errorHappened, errorCode);
		}
		
		private void initTasks(PropertiesUtil props) 
                {
			taskByName = new HashMap<ICommandTask.CommandTaskName, CommandTask>();
        
			CommandTask commandTask = null;
        
            for( ICommandTask.CommandTaskName taskName : ICommandTask.CommandTaskName.values() ) {
	        	
	        	commandTask = CommandTaskFactory.createCommandTask( taskName, props, icsm );
	        	if( null != commandTask ) {
	                taskByName.put( taskName, commandTask );
	            }
	        }
		}

		/** Creates the pool that runs the command executors */
		private PooledExecutor createExecutor() 
                {
			PooledExecutor executor = new PooledExecutor(maxActiveConnections);
			
			executor.setMinimumPoolSize(1);
			executor.setKeepAliveTime(10 * 1000);
			
			executor.discardWhenBlocked();
			
			executor.setThreadFactory(new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
					IdentifiableCommandExecutorThread t = new IdentifiableCommandExecutorThread(
							runnable);
					DiagnosticsThreads.register(t);
					return t;
				}
			});
			
			return executor;
		}

		public synchronized void start() 
                {
			if (null == executePool)
			{
				executePool = createExecutor();
			}
			
			if( eventByName.isEmpty() )
			{
				for( CommandTask task : taskByName.values() )
				{
					CommandExecutor executor = new CommandExecutor(oid, tenantId, application_key, 
						server, localUrl, gzipReplies, this, task, responseToRemoteListener );
				
					CommandTaskEvent taskEvent = new CommandTaskEvent( task, executor, executePool, baseLogger );
				
					eventByName.put( task.getTaskName(), taskEvent );
				
					scheduler.addEvent(taskEvent, taskEvent.getInterval());
				}	
			}
		}

		/**
		 * Removes the events from the scheduler and shuts down the pool immediately.
		 */
		public synchronized void stop() 
                {
			for (CommandTaskEvent event : eventByName.values()) {
				scheduler.removeEvent(event);
			}
		
			if (executePool != null) 
			{
				executePool.shutdownNow();
				executePool = null;
			}
			eventByName.clear();
		}

		/**
		 * Removes the events from the scheduler and shuts down the pool after the currently queued tasks are processed.
		 */
		public synchronized void stopWhenDone() 
                {
			for (CommandTaskEvent event : eventByName.values()) {
				scheduler.removeEvent(event);
			}
		
			if (executePool != null) 
			{
				executePool.shutdownAfterProcessingCurrentlyQueuedTasks();
				executePool = null;
			}
		}
		
		/** Method marks itself to be waiting on connectivity restore. */
		public void waitForConnectionRestore() throws InterruptedException 
                {
			synchronized(waitLock) 
                        {
				isNotified = false;
				waitLock.wait(WAIT_TIMEOUT);
			}
		}

		/** Method marks itself to be waiting on connectivity restore.
		 * This is different from the above in it waits in a loop until 
		 * notified or the timeout has expired. */
		public void waitForConnectionRestoreAfterReRegistration() throws InterruptedException 
                {
			synchronized(waitReRegistrationLock) 
                        {
				isNotifiedAfterReRegistration = false;
				long timeoutExpiredMs = System.currentTimeMillis() + WAIT_TIMEOUT;
	            while(!isNotifiedAfterReRegistration) 
                        {
	                try
	                    {
	                	waitReRegistrationLock.wait(timeoutExpiredMs - System.currentTimeMillis());
	                    }
	                catch (InterruptedException e) {}
	                if(System.currentTimeMillis() >= timeoutExpiredMs) 
                        {
	                    break;
	                }
	            }
			}
		}
		
		/** Set the expected event here.
		 * Also, wake up the waitForConnectionRestoreAfterReRegistration method. */
		public void notifyConnectionRestoreAferReRegistration() 
                {
			synchronized(waitReRegistrationLock) 
                        {
				isNotifiedAfterReRegistration = true;
				waitReRegistrationLock.notifyAll();
			} 
		}

		
		/** Set the expected event here.
		 * Also, wake up the waitForConnectionRestore method. */
		public void notifyConnectionRestore() 
                {
			synchronized(waitLock) 
                        {
				isNotified = true;
				waitLock.notifyAll();
			} 
		}
		
		public synchronized boolean isNotified() {
			return isNotified;
		}
		
		public synchronized boolean isNotifiedAfterReRegistration() {
			return isNotifiedAfterReRegistration;
		}

		/**
		 * Removes the events from the scheduler.
		 */
		public synchronized void pause() {
			
			for (CommandTaskEvent event : eventByName.values()) {
				scheduler.removeEvent(event);
			}
		}

		/**
		 * Checks if a scheduler and event still exist.
		 */
		public synchronized boolean isActive() {
			return (null != scheduler && scheduler.hasEvent());
		}

		public synchronized void resume() {

			for (CommandTaskEvent event : eventByName.values()) {
				scheduler.addEvent(event, event.getInterval());
			}
		}
		
	
	
	
	} // Impl

	 /**
     * Defines a way to hand off command tasks to an executor pool and report any exceptions.
     */
    static class CommandTaskEvent implements Runnable
    {
        private CommandTask task;
        private Runnable executor;
        private PooledExecutor pool;
        private Logger baseLogger;

        CommandTaskEvent(CommandTask task, Runnable executor, PooledExecutor pool, Logger baseLogger)
        {
            this.executor = executor;
            this.task = task;
            this.pool = pool;
            this.baseLogger = baseLogger;
        }
    	
    	ICommandTask.CommandTaskName getName()
    	{
    		return task.getTaskName();
    	}
        
        int getInterval()
        {
        	return task.getInterval();
        }

		public void run() 
		{
			
			try 
			{
                if( null != pool )
                {
						// processes the command and returns the content to the server					
								pool.execute(executor);
                }
            } 
			catch (InterruptedException e) 
			{
                baseLogger.warning(e, e);
            }

		} // run

    }
	
}
