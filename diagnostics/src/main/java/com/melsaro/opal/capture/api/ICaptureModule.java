/*
 * Declares the contract a capture module implements, joining the logger category constants, the
 * generic module contract and the shutdown-state query with probe identity, capture and sampling
 * settings, and pools of method-signature objects.
 */
package com.melsaro.opal.capture.api;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.proxy.Location;

public interface ICaptureModule extends ILoggerDefines, IModule, IShutdownState {

	/**
	 * The intern call keeps this from being a compile-time constant, so other classes read it at
	 * runtime, and equal property names share one instance.
	 */
	String AUTO_CAPTURE_PROP		= ("auto" + ".on").intern();

	/** The name of the property for tracking that the Probe is exiting. */
	String EXIT_REPORT		= "exit_report".intern();

	IObjectPool getSignaturePool(Class<?> snippetInterface);

    boolean isSignaturePoolingEnabled();

    String getProbeId();
    String getProbeGroup();
    byte[] getProbeIdentification();
	void updateCapture(int captureType, boolean enabled);
    
    void setSamplingRate(int samplingRate);
    
	public void setInADRun(boolean inADRun);

    void flushData();

    String getProbeInfo();
    IStringSymbolTableGen getSymbolTable();
    public void updateLocations(Location[] newLocations, byte[] oldIds);
    public boolean isRemote();
    void addUTListener(IUTListener listener);
}
