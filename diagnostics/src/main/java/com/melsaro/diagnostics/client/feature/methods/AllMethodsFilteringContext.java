package com.melsaro.diagnostics.client.feature.methods;

import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;

/**
 * A simple navigation context that specifies whether only outbound
 * methods should be displayed, and optionally lets you specify the
 * type of outbound method (defined as the getType() method on
 * RemoteMethodData).  If you specify showOutboundOnly == true, and
 * leave type null, then no filtering by type will take place.
 */
public class AllMethodsFilteringContext extends NavigationContext {
    /**
     * When false, typeFilter is ignored and every method row is shown.
     */
    private final boolean showOutboundOnly;
    /**
     * Only meaningful when showOutboundOnly is true; null means no type restriction.
     */
    private final String typeFilter;

    /**
     * Constructs a context where only outbound methods should NOT be shown.
     */
    public AllMethodsFilteringContext() {
        this(false, null);
    }

    /**
     * Constructs a context where only outbound methods of the given type
     * should be shown; a null type shows every outbound method.
     */
    public AllMethodsFilteringContext(String typeFilter) {
        // Passing a type always turns outbound-only filtering on, even when the type is null.
        this(true, typeFilter);
    }

    // simply holds our two things
    private AllMethodsFilteringContext(boolean showOutboundOnly, String typeFilter) {
        super();
        this.showOutboundOnly = showOutboundOnly;
        this.typeFilter = typeFilter;
    }

    public boolean isShowOutboundOnly() {
        return this.showOutboundOnly;
    }

    public String getTypeFilter() {
        return this.typeFilter;
    }
}
