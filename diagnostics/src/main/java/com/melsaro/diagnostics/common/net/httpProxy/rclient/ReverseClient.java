package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.KeyedDescribable;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.DiagnosticsThreads;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.MaxThroughput;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Initiates outbound connections to the server in order to perform commands from the
 * server.
 */
public class ReverseClient {

    /**
     * Guarded by this object's monitor. pause and resume keep the entries; disconnect stops them
     * and removes them.
     */
    final ArrayList<Impl> impls = new ArrayList<Impl>();
    
    public synchronized void pause() {
        for (Iterator<Impl> it = impls.iterator(); it.hasNext();) {
            Impl i = it.next();
            i.stop();
        }
    }
    public synchronized void resume() {
        for (Iterator<Impl> it = impls.iterator(); it.hasNext();) {
            Impl i = it.next();
            i.start();
        }
    }
    
    
    public synchronized void connect(PropertiesUtil props, RemoteHttpComponent server, String oid, boolean defaultGzipReplies, int localPort, int defaultMaxIdle) {
        try {
            Impl impl = new Impl(props, server, oid, defaultGzipReplies, localPort, defaultMaxIdle);
            impls.add(impl);
            impl.start();
        } catch (Exception e) {
            // If setup fails, the error is logged and nothing is added, so the other connections
            // carry on.
            Loggers.WEBSERVER.severe("Unable to initialize " + ReverseClient.class + ": " + e, e);
        }
    }
    
    public synchronized void disconnect() {
        for (Iterator<Impl> it = impls.iterator(); it.hasNext();) {
            Impl i = it.next();
            i.stop();
        }
        impls.clear();
    }
    
    
    public final synchronized List<KeyedDescribable> getDownloaders() {
        ArrayList<KeyedDescribable> al = new ArrayList<KeyedDescribable>();
        for (Iterator<Impl> it = impls.iterator(); it.hasNext();) {
            Impl i = it.next();
            al.addAll(i.getDownloaders());
        }
        return al;
    }

    /**
     * One connection to a commanding server. A pool of downloader threads keeps polling it, and
     * each poll can bring back a command to run against the local port.
     */
    static class Impl {

        private static final int updatePeriod = 5;
        
        protected final Logger baseLogger = LoggerManager.getLogger("rhttp");      
        protected final Logger successLog;
        protected final Logger failLog;
        protected final Logger securityLog = InfrequentLogger.getInfrequentLogger(baseLogger, "rhttp-security", null, 60000);
        protected final Logger localFailureLog = InfrequentLogger.getInfrequentLogger(baseLogger, "rhttp-local-failure", null, 60000);
        
        protected final MaxThroughput maxThroughput;
        
        private final int maxActiveConnections;
        
        private PooledExecutor executePool;
        private final boolean gzipReplies;
        private final URL localUrl;
        private final String oid;
        private final long errorSleepTime;
        private final RemoteHttpComponent server;
        private final int maxIdleConnections;
        protected final boolean disconnectOnNonSSL;
        
        private final WeakHashMap<IdentifiableDownloadingThread, Boolean> threads = new WeakHashMap<IdentifiableDownloadingThread, Boolean>();
        private final InfrequentEventScheduler scheduler;
        private Runnable infrequentEvent;
        
        public Impl(PropertiesUtil props, RemoteHttpComponent server, String oid, boolean defaultGzipReplies, int localPort, int defaultMaxIdle)
        throws MalformedURLException {
            String successKey = "rhttp success on " + oid;
            String failKey = "rhttp failure on " + oid;
            // The success and failure loggers name each other as their counterpart key. Success is
            // logged at most once until the next failure; failures are repeated at most hourly.
            this.successLog = InfrequentLogger.getInfrequentLogger(baseLogger, successKey, failKey , Long.MAX_VALUE);
            this.failLog = InfrequentLogger.getInfrequentLogger(baseLogger, failKey, successKey, InfrequentLogger.HOURLY);
            
            this.maxActiveConnections = props.getProperty("rhttp.max.active", 20);
            int maxErrors = props.getProperty("rhttp.errorMax", 1);
            this.errorSleepTime = props.getTimeDurationProperty("rhttp.errorSleep", 15000);
            this.maxThroughput = new MaxThroughput(maxErrors, errorSleepTime);
            this.maxIdleConnections = props.getProperty("rhttp.max.idle", defaultMaxIdle);
            this.gzipReplies = (props.getProperty("rhttp.gzip.replies", defaultGzipReplies));
            this.disconnectOnNonSSL = props.getProperty("rhttp.disconnect.nossl", false);
            this.localUrl = new URL("http://127.0.0.1:" + localPort);
            this.oid = oid;
            this.server = server;
            this.scheduler = 
                InfrequentEventScheduler.createDedicatedInstance("RHTTP Client for '" + oid + "'", updatePeriod);
            Loggers.WEBSERVER.info("Starting command downloaders to commanding server at " + server
                                   + "... (min=" + this.maxIdleConnections + ", max=" + this.maxActiveConnections + ")");
        }
        
        private PooledExecutor createExecutor() {
            
            PooledExecutor executor = new PooledExecutor(this.maxActiveConnections);
            // A keep-alive of 10 s lets threads above this minimum exit when idle. When all
            // maxActiveConnections threads are busy, new downloaders are discarded, not queued.
            executor.setMinimumPoolSize(1); // We'll always have at least one
            executor.setKeepAliveTime(10000);
            executor.discardWhenBlocked();
            executor.setThreadFactory(new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    IdentifiableDownloadingThread t = new IdentifiableDownloadingThread(runnable);
                    // The weak map only tracks live downloader threads for status listings;
                    // threads that end and are collected drop out of it.
                    synchronized (threads) {
                        threads.put(t, Boolean.TRUE);
                    }
                    DiagnosticsThreads.register(t);
                    return t;
                }
                
            });
            return executor;
        }
        
        public ArrayList<IdentifiableDownloadingThread> getDownloaders() {
            ArrayList<IdentifiableDownloadingThread> al;
            synchronized (threads) {
                al = new ArrayList<IdentifiableDownloadingThread>(threads.keySet());
            }
            return al;
        }
        
        /**
         * Works on a copy so isIdle is not called while holding the threads lock.
         */
        public int getNumIdleConnections() {
            ArrayList<IdentifiableDownloadingThread> al;
            synchronized (threads) {
                al = new ArrayList<IdentifiableDownloadingThread>(threads.keySet());
            }
            int i = 0;
            for (Iterator<IdentifiableDownloadingThread> it = al.iterator(); it.hasNext();) {
                IdentifiableDownloadingThread thread = it.next();
                if (thread == null || !thread.isIdle()) continue;
                i++;
            }
            return i;
        }
        
        /**
         * Safe to call again; the pool and the periodic checker are only created when missing.
         * Together with stop() this makes pause and resume possible.
         */
        public synchronized void start() {
            if (null == executePool) {
                executePool = createExecutor();
            }
            if (infrequentEvent == null) {
                infrequentEvent = new Runnable() {
                    public void run() {
                        queueAnother();
                    }
                    public String toString() {
                        return "RHTTP download queue checker for '" + oid + "'";
                    }
                };
                scheduler.addEvent(infrequentEvent, updatePeriod);
            }
        }
        
        
        
        public synchronized void stop() {
            if (infrequentEvent != null) {
                scheduler.removeEvent(infrequentEvent);
                infrequentEvent = null;
            }
            if (executePool != null) {
                // shutdownNow interrupts running downloaders. The pool is recreated by the next
                // start().
                executePool.shutdownNow();
                executePool = null;
            }
        }
        
        
        
        /**
         * Runs every updatePeriod seconds and adds at most one downloader per tick. For example,
         * with max.idle 3 and 1 idle thread, it takes two ticks to get back to 3.
         */
        public void queueAnother() {
            if (oid == null) {
                Loggers.WEBSERVER.severe("Cannot initialize CommandDownloader because OID is null.  ");
            } 
            else if (this.getNumIdleConnections() < maxIdleConnections) {
                CommandDownloader cd = new CommandDownloader(oid, server, localUrl, gzipReplies, this);
                try {
                    // Read into a local because stop() can clear executePool at the same time.
                    PooledExecutor executor = executePool;
                    if (null != executor)
                    {
                        executor.execute(cd);
                    }
                } catch (InterruptedException e) {
                    baseLogger.warning(e, e);
                }
            }
        }
        
    }
}
