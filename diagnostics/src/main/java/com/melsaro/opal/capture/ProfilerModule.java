package com.melsaro.opal.capture;

import com.melsaro.appcritic.web.AppCriticWebServerModule;
import com.melsaro.diagnostics.common.loader.AbstractModule;

/**
 * The probe's {@code profiler} module: its web object serves the profiler functions under
 * /profiler on the probe's web server, from the method timings of the {@code capture} module.
 */
public class ProfilerModule extends AbstractModule {

    @Override
    public void initialize() {
        super.initialize();
        CaptureModule capture = getModule(CaptureModule.class);
        MethodCapture methodCapture = (MethodCapture) capture.getObjectByName("methodCapture");
        // set before the web server builds the handlers, which it does once every module is initialized
        getObjectByType(AppCriticWebServerModule.class).setProfileSource(new CapturedProfileData(capture, methodCapture));
    }
}
