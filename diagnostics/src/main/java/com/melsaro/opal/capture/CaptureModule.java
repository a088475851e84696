package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The probe's {@code capture} module. Its objects ({@code methodCapture}, {@code threadContext})
 * are what the capture proxies call; its settings come from {@code etc/capture.properties}.
 */
public class CaptureModule extends AbstractModule implements ICaptureModule {

    private final IStringSymbolTableGen symbolTable = new SafeStringSymbolTableGen();
    private final List<IUTListener> utListeners = new CopyOnWriteArrayList<IUTListener>();
    private final boolean[] captureEnabled = new boolean[IUTListener.MAX_EVENT_INDEX];
    private volatile int samplingRate = 100;
    private volatile boolean inADRun;
    private volatile boolean exiting;
    private volatile CaptureEventSender eventSender;
    /** The probe's name ({@code agent.name} of etc/app-pulse-agent.properties). */
    private String probeId;
    /** The probe's group ({@code tier.name} of etc/probe.properties). */
    private String probeGroup;

    public CaptureModule(ModuleLoader loader) {
        // the shared loggers of the common library log through the probe's log factory; done
        // here, before the module's objects are built
        if (!LoggerManager.isPrimed()) {
            LoggerManager.installLogFactory(loader.getLogFactory());
        }
        for (int i = 0; i < captureEnabled.length; i++) {
            captureEnabled[i] = true;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // the name and group are read where the setup writes them; a probe not set up yet
        // ("ProbeName") is named JavaProbe_<process id>
        String name = getSetupProperty(InstallUtil.ONBOARD_FILE + ".properties", "agent.name", "ProbeName");
        probeId = name.equalsIgnoreCase("ProbeName") ? "JavaProbe_" + JavaProbe.guessProcessId() : name;
        probeGroup = getSetupProperty("probe.properties", "tier.name", "Default");
        String host = getModuleProperty("probeaggregator.host", "");
        if (host.length() > 0) {
            String hostName = getHostName();
            EventChannel.ProbeDetail detail = new EventChannel.ProbeDetail(getProbeId(), ProbeData.JAVA_PROBE_TYPE,
                    getProbeGroup(), getModuleProperty("system.group", "Default"), getModuleProperty("probe.version", "1.0"),
                    getProbeId(), hostName);
            eventSender = new CaptureEventSender(detail, host, getModuleProperties().getProperty("event.port", 2612),
                    getModuleProperties(), symbolTable);
            eventSender.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread("probe exit") {
            public void run() {
                exiting = true;
                flushData();
            }
        });
        ProbeEnvironment.probeId = getProbeId();
        ProbeEnvironment.probeGroupName = getProbeGroup();
        ProbeEnvironment.probeInitialized = true;
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * The sender of the capture events, or null when no aggregator is configured.
     */
    public CaptureEventSender getEventSender() {
        return eventSender;
    }

    public IObjectPool getSignaturePool(Class<?> snippetInterface) {
        // signature objects are not pooled
        return null;
    }

    public boolean isSignaturePoolingEnabled() {
        return false;
    }

    public String getProbeId() {
        return probeId;
    }

    public String getProbeGroup() {
        return probeGroup;
    }

    private String getSetupProperty(String fileName, String key, String defaultValue) {
        return ModuleLoader.loadPropertiesFromFile(getModuleLoader().getConfigFile(fileName)).getProperty(key, defaultValue);
    }

    public byte[] getProbeIdentification() {
        return StringByteEncoder.getUtf8Bytes(getProbeGroup() + "/" + getProbeId());
    }

    public void updateCapture(int captureType, boolean enabled) {
        if (captureType > 0 && captureType < captureEnabled.length) {
            captureEnabled[captureType] = enabled;
        }
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public void setInADRun(boolean inADRun) {
        this.inADRun = inADRun;
    }

    public void flushData() {
        if (eventSender != null) {
            eventSender.flush();
        }
    }

    public String getProbeInfo() {
        return getProbeId() + " (" + getProbeGroup() + ")";
    }

    public IStringSymbolTableGen getSymbolTable() {
        return symbolTable;
    }

    public void updateLocations(Location[] newLocations, byte[] oldIds) {
        for (int i = 0; i < newLocations.length; i++) {
            JavaProbe.getLog(CAPTURE_CAT).debug("Location updated: " + newLocations[i]);
        }
    }

    public boolean isRemote() {
        return false;
    }

    public void addUTListener(IUTListener listener) {
        utListeners.add(listener);
    }

    /**
     * True unless capture of the given event ({@link IUTListener} index) was switched off.
     */
    public boolean isCaptureEnabled(int captureType) {
        return captureType <= 0 || captureType >= captureEnabled.length || captureEnabled[captureType];
    }

    /**
     * Tells the registered listeners that an event of the given index occurred.
     */
    public void fireUTEvent(int eventIndex) {
        for (IUTListener listener : utListeners) {
            listener.event(eventIndex);
        }
    }

    public boolean isProbeExiting() {
        return exiting;
    }
}
