/*
 * Fixes the encoding, reply path and API version shared by call-profile queue tasks; subclasses
 * still supply the task name, queue and property keys.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.ProbeAPIVersions;
import com.melsaro.diagnostics.common.stream.StreamEncoding;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public abstract class CallProfileProbeDataCommandTask extends AbstractQueueProbeDataCommandTask {

    public CallProfileProbeDataCommandTask(PropertiesUtil props, InternalCommSecurityManager icsm) {
        super(props, icsm);
    }

    @Override
    protected StreamEncoding getStreamEncoding() {
        // Being non-null, this makes streamEncode use the encoder registered in the context's
        // factory map rather than writing each IWritable directly.
        return StreamEncoding.CALL_PROFILE_THRIFT_NUMBERED;
    }

    @Override
    public String getReplyUrlBase() {
        return "/dataIn/CallProfileData";
    }

    @Override
    public int getApiVersion() {
        return ProbeAPIVersions.CALL_PROFILES;
    }
    
}
