package com.melsaro.diagnostics.client.feature.roots;

import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;

/**
 * Exists to convey the Event Type when navigating to the root events panel.
 */
public class RootEventsFilteringContext extends NavigationContext {
    /**
     * Null means no filter, so all root events are shown.
     */
    private final String typeFilter;

    public RootEventsFilteringContext(String typeFilter) {
        this.typeFilter = typeFilter;
    }

    /**
     * Returns the type of filter
     *
     * @return The filter type
     **/

    public String getTypeFilter() {
        return typeFilter;
    }
}
