package com.melsaro.diagnostics.probe;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;

public interface IMainModule extends IModule
{

    /**
     * Mode values are single bits, so several can be combined in one int with OR and tested with
     * AND.
     */
    public static final int ENTERPRISE = 0x2; //= 2
    
    public static final int AD = 0x4;		//= 4
    public static final int AM = 0x8;		//= 8
    public static final int PROFILER = 0x10;//=16	
    public static final int TV = 0x20;		//= 32	


    /**
     * Are we running in Enterprise Mode
     */
    public boolean enterpriseEnabled();


    /**
     * Return the key to look up the registrar with
     */
    ProbeId getProbeId();

    ProbeId[] getProbes();

    /**
     * get full pathname of log file
     */
    String getLogFile();

    /**
     * Implementations return a readable name for the active product mode.
     */
    String getProductModeString();

    /**
     * get status title string of format "[Mercury ServiceVisibility Native Monitoring Server 5.0]:" for standalone mode,
     * "[Mercury ServiceVisibility 5.0 Instrumented]" for enterprise mode, "[Mercury ServiceVisibility 5.0 Instrumented]"
     * for LoadRunner mode
     */
    void getStatusTitleString(StringBuffer sb);

    /**
     * get status body string of format "Captured Events [  4388 (max=500000)]; Captured Stacks [   119 (max=5000)]; Last
     * run at [running]"  , each field is jst's show-status value.  the "max=" is rca's defaultInstrumentedContextCount
     * and defaultCapturedStacksCount values
     */
    void getStatusBodyString(StringBuffer sb);

    /**
     * get the loader
     */
    ModuleLoader getModuleLoader();

    /**
     * @return assign IMonitoringProfileControl implementation
     */
    public IMonitoringProfileControl getMonitoringProfileControl();

}
