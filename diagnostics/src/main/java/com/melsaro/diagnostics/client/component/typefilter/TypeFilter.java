/*
 * Filter subclass whose package-private constructor limits creation to this package, where
 * TypeFilterControl builds it.
 */
package com.melsaro.diagnostics.client.component.typefilter;

import com.melsaro.diagnostics.client.datasource.builder.Attribute;
import com.melsaro.diagnostics.client.datasource.builder.Filter;
import com.melsaro.diagnostics.client.datasource.builder.Function;

public class TypeFilter extends Filter
{
    TypeFilter(Attribute attribute, Function function)
    {
        super(attribute, function);
    }
}
