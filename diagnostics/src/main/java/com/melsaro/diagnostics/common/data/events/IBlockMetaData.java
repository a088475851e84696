package com.melsaro.diagnostics.common.data.events;

import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;

import java.util.List;

/**
 * One block of data from a probe: its capture events and the locations and symbols they refer
 * to. Any of the lists may be null when the block carried none.
 */
public interface IBlockMetaData {

    List<ICaptureEvent> getEvents();

    List<ILocation> getLocations();

    List<ISymbol> getSymbols();
}
