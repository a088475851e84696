/*
 * Connects a type filter view to the feature state's filter set. The constructor picks a choice
 * list from the selected data's probeType, or the default list, gives the view "All" followed by
 * the sorted choices, and sets a default filter when the state has no filters yet. View clicks
 * reach updateFeature, which replaces the filter stored under the type attribute name, or clears
 * it for All, and stores the new set. Filter changes in the state come back through the feature
 * state listener and select the matching view button.
 */
package com.melsaro.diagnostics.client.component.typefilter;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.datasource.builder.Function;
import com.melsaro.diagnostics.client.datasource.builder.FunctionFactory;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.util.collections.ArrayListSet;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Arrays;
import java.util.Set;

public class TypeFilterControl
        <
        VIEW extends TypeFilterView,
        STATE extends DiagnosticsFeatureState,
        PROPS extends TypeFilterProperties
        >
    extends AbstractComponentControl<VIEW, STATE, PROPS>
{
    /**
     * Sentinel choice meaning no type filter; it is never turned into a Filter.
     */
    private static final String ALL_TYPES = "All";
    /**
     * Used both as the attribute name of the created filter and as its key in the FilterSet.
     */
    private final String filterTypeKey;

    public TypeFilterControl(PROPS props,
                             STATE state,
                             VIEW view,
                             IResourceManager resourceManager,
                             NavigationContext navigationContext)
    {
        super(props, state, view, resourceManager, navigationContext);

        filterTypeKey = props.getProperty(TypeFilterProperties.TYPE_ATTRIBUTE_NAME);

        // Build the choice list from the properties
        String type = null;
        if (null != navigationContext && null != navigationContext.getSelectedData()) {
            try {
                // A failed lookup is swallowed and leaves type null, so the default list is used.
                type = navigationContext.getSelectedData().getValueForKey("probeType");
            } catch (Exception e) {
                // ignored (above gets a key from the map and it may throw an exception)
            }
        }

        // A probeType of "X" selects key "X.choices"; a missing or blank type selects
        // "default.choices".
        if (null == type || 0 == type.trim().length()) {
            type = TypeFilterProperties.DEFAULT_CHOICES_KEY;
        } else {
            type += TypeFilterProperties.CHOICES_KEY;
        }

        // "All" is added before any configured type.
        Set<String> choices = new ArrayListSet<String>();
        choices.add(ALL_TYPES);

        // Falls back to the default list when the type-specific key has no list.
        String[] availableTypes = props.getPropertyList(type, (String[]) null);
        if (null == availableTypes) {
            // no choices configured for this type, so use default
            availableTypes = props.getPropertyList(TypeFilterProperties.DEFAULT_CHOICES_KEY, (String[]) null);
        }

        // Thrown when neither key yields a list.
        if (null == availableTypes) {
            throw new IllegalArgumentException();  //if we don't provide any choices there must be a mis-configuration
        }

        // Sorted in place in natural string order, so ["b", "a"] becomes a, b.
        Arrays.sort(availableTypes);
        for (String curType : availableTypes) {
            choices.add(curType);
        }

        view.setAvailableChoices(choices);

        // Only an entirely empty filter set gets a default, so filters already in the state are
        // kept.
        if (featureState.getFilters().isEmpty()) {
            // The "default" property names the initial choice, falling back to All.
            final String defaultChoice = props.getProperty(TypeFilterProperties.DEFAULT_KEY, ALL_TYPES);
            updateFeature(defaultChoice);
        }
    }

    /**
     * The view is laid out first, then its selection is synced to the current filters.
     */
    public void build()
    {
        view.build();
        updateView(featureState.getFilters());
    }

    public FeatureState.Listener createFeatureStateListener()
    {
        return new FeatureState.Listener.Adapter()
        {
            public void filtersChanged(FilterSet newFilterSet)
            {
                updateView(newFilterSet);
            }
        };
    }

    protected DiagnosticsView.Listener createViewListener()
    {
        DiagnosticsView.Listener listener = new DiagnosticsViewListener()
        {
            // The view sends the raw choice string, which becomes the new filter value.
            public void seriesSelected(Object selectedValue)
            {
                updateFeature(selectedValue.toString());
            }
        };
        return listener;
    }

    public String getMetaName()
    {
        return "TypeFilter";
    }

    public boolean shouldShowView()
    {
        return componentProperties.isVisible();
    }

    //////////// Private implementation ////////////

    private void updateFeature(String selectedValue)
    {
        Filter newTypeFilter;
            // All is mapped to null so that no type filter is created.
            if (ALL_TYPES.equals(selectedValue)) {
                selectedValue = null;
            }
        if (null != selectedValue) {
            final Attribute typeAttr = new Attribute(filterTypeKey, selectedValue);
            Function equalityFunction = FunctionFactory.getEqualsInstance();
            newTypeFilter = new TypeFilter(typeAttr, equalityFunction);
        } else {
                newTypeFilter = null;
            }

        // The filter under filterTypeKey is replaced in a new set; for All, newTypeFilter is null.
        FilterSet newFilterSet = featureState.getFilters().replaceFilter(filterTypeKey, newTypeFilter);

        featureState.setFilters(newFilterSet);
    }

    public Filter getTypeFilter(FilterSet filterSet)
    {
        return filterSet.getFilter(filterTypeKey);
    }

    public void updateView(FilterSet filterSet) {
        // Reads the feature state's current filters and selects the button for their type value,
        // or All when none is set.
        final Filter typeFilter = getTypeFilter(featureState.getFilters());
        final String type;
        if (typeFilter != null) {
            type = typeFilter.getAttribute().getValue();
        } else {
            type = ALL_TYPES;
        }
        view.select(type);
    }
}
