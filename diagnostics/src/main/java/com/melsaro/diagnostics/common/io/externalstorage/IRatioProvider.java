package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.ISamplingMetric;

/**
 * This can be observed by the external storage service so that the manager can tell the
 * VM the ratio of local to external medium data.
 *
 */
public interface IRatioProvider extends ISamplingMetric {

    /**
     * Ratio of local to external medium data that the service aims for, reported so the VM can see
     * it.
     */
    public float getTargetStorageRatio();
}
