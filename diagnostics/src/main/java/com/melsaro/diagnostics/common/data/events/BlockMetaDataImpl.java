package com.melsaro.diagnostics.common.data.events;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;

import java.util.List;

public class BlockMetaDataImpl implements IBlockMetaData {

    private List<ICaptureEvent> events;
    private List<ILocation> locations;
    private List<ISymbol> symbols;

    @Override
    public List<ICaptureEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ICaptureEvent> events) {
        this.events = events;
    }

    @Override
    public List<ILocation> getLocations() {
        return locations;
    }

    public void setLocations(List<ILocation> locations) {
        this.locations = locations;
    }

    @Override
    public List<ISymbol> getSymbols() {
        return symbols;
    }

    public void setSymbols(List<ISymbol> symbols) {
        this.symbols = symbols;
    }
}
