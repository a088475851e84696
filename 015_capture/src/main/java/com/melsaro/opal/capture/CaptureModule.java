package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The probe's {@code capture} module. Its objects ({@code methodCapture}, {@code threadContext})
 * are what the capture proxies call; its settings come from {@code etc/capture.properties}.
 */
public class CaptureModule extends AbstractModule implements ICaptureModule {

    private final IStringSymbolTableGen symbolTable = new StringSymbolTableGen();
    private final List<IUTListener> utListeners = new ArrayList<IUTListener>();
    private final boolean[] captureEnabled = new boolean[IUTListener.MAX_EVENT_INDEX];
    private volatile int samplingRate = 100;
    private volatile boolean inADRun;
    private volatile boolean exiting;

    public CaptureModule() {
        for (int i = 0; i < captureEnabled.length; i++) {
            captureEnabled[i] = true;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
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

    public IObjectPool getSignaturePool(Class<?> snippetInterface) {
        // signature objects are not pooled
        return null;
    }

    public boolean isSignaturePoolingEnabled() {
        return false;
    }

    public String getProbeId() {
        return getModuleProperty("probe.id", "JavaProbe_" + JavaProbe.guessProcessId());
    }

    public String getProbeGroup() {
        return getModuleProperty("probe.group", "Default");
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
        // events are written as they are captured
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

    public synchronized void addUTListener(IUTListener listener) {
        utListeners.add(listener);
    }

    public boolean isProbeExiting() {
        return exiting;
    }
}
