package com.melsaro.diagnostics.common.data.events;

public class SymbolImpl implements ISymbol {

    private int token;
    private String value;

    @Override
    public int getToken() {
        return token;
    }

    public SymbolImpl setToken(int token) {
        this.token = token;
        return this;
    }

    @Override
    public String getValue() {
        return value;
    }

    public SymbolImpl setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "SymbolImpl{token=" + token + ", value='" + value + "'}";
    }
}
