package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.util.StringHelper;

/**
 * A match function of a filter, named as the query language names it (see
 * {@link com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher.Type}). Applied to an
 * attribute it gives the qualifier text of a query path, such as contains(name,'abc'), with the
 * value UTF-8 encoded.
 */
public abstract class Function {
    private final String name;

    protected Function(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String apply(Attribute attribute) {
        String value = attribute.getValue();
        return new StringBuilder().append(name).append("(").append(attribute.getName()).append(",'")
                .append(value != null ? StringHelper.encodeUtf8(value) : "null").append("')").toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Function && name.equals(((Function) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
