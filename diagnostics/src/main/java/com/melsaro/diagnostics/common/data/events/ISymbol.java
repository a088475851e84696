package com.melsaro.diagnostics.common.data.events;

/**
 * A string of a probe's symbol table and the token events refer to it by.
 */
public interface ISymbol {

    int getToken();

    String getValue();
}
