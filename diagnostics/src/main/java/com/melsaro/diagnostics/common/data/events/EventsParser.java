package com.melsaro.diagnostics.common.data.events;

/**
 * Turns a received block into text for the log: one line a location, symbol and event, in the
 * form the formatter gives.
 */
public class EventsParser {

    private final DefaultEventFormatter formatter;

    public EventsParser(DefaultEventFormatter formatter) {
        this.formatter = formatter;
    }

    public String parseEvent(BlockMetaData block) {
        StringBuilder sb = new StringBuilder();
        if (block.getLocations() != null) {
            for (LocationDTO location : block.getLocations()) {
                sb.append('\n').append(formatter.format(location));
            }
        }
        if (block.getSymbols() != null) {
            for (SymbolDTO symbol : block.getSymbols()) {
                sb.append('\n').append(formatter.format(symbol));
            }
        }
        if (block.getEvents() != null) {
            for (EventDTO event : block.getEvents()) {
                sb.append('\n').append(formatter.format(event));
            }
        }
        return sb.toString();
    }
}
