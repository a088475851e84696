/*
 * Defines a query result that is IWritable, exposes a Serializable object, reports whether it is
 * collatable and can take another IQueryResult through collateResult.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.Serializable;

/**
 * Writable query result
 */
public interface IQueryResult extends IWritable
{

    Serializable getOldSerializedObject();

    boolean isCollatable();

    void collateResult(IQueryResult otherResult);
}
