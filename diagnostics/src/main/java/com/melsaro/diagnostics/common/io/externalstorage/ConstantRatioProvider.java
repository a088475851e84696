/*
 * Storage-ratio provider that returns a fixed ratio read once from the property
 * externalstorage.constant.ratio, 0.75 when that property is unset. It is also a monitor metric
 * whose value is that same ratio, and sampling does nothing.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.AbstractMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

/**
 *  This ratio provider just returns predefined ratio.
 */
public class ConstantRatioProvider extends AbstractMonitorMetric implements IRatioProvider {
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
    
    private static final String METRIC_DESCRIPTION_STORAGE_RATIO = "metric.description.constantratioprovider.storage.ratio";
    /**
     * Public and not final, so other code can change it after construction; getTargetStorageRatio
     * returns whatever it holds.
     */
    public float constantRatio;

    public ConstantRatioProvider(PropertiesUtil properties, IMonitor manager) {
        super("target", "storage ratio", resourceManager.getString(METRIC_DESCRIPTION_STORAGE_RATIO));
        // The property is read as a double and narrowed to float.
        constantRatio = (float) properties.getProperty("externalstorage.constant.ratio", 0.75d);
    }
    
    public float getTargetStorageRatio() {
        return constantRatio;
    }

    public Number getValue() {        
        return getTargetStorageRatio();
    }

    public void clear() {
        // Clearing is unsupported because there is no accumulated state.
        throw new UnsupportedOperationException();
    }

	public void sample() {
		// We don't need to do anything here.
	}

}
