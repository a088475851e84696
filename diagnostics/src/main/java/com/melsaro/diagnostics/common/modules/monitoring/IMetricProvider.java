/*
 * Names a source of metrics; Default holds a fixed name given at construction.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

public interface IMetricProvider {

    public String getMetricProviderName();

    public class Default implements IMetricProvider {
        /**
         * Returned unchanged by getMetricProviderName.
         */
        private final String providerName;

        public Default( String providerName ) {
            this.providerName = providerName;
        }

        public String getMetricProviderName() {
            return providerName;
        }

    }
}
