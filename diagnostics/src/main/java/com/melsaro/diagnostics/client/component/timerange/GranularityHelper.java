/*
 * Picks from a list of granularities the first one whose duration reaches a wanted duration. It
 * returns null when the list is empty, the wanted duration is zero or negative, or nothing is long
 * enough.
 */
package com.melsaro.diagnostics.client.component.timerange;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;

import java.util.List;

class GranularityHelper {
    private GranularityHelper() {
    }

    public static IGranularityData findSmallestGranularityThatFits(List<IGranularityData> granularities, long preferredDuration) {
        if (granularities.size() == 0 || preferredDuration <= 0) {
            return null;
        }

        IGranularityData granularity;
        final int numGran = granularities.size();
        // The first match in list order is returned. TimeRangeControl passes a list sorted by
        // ascending duration, so this is the smallest fit: durations 60, 300 and 3600 with a
        // wanted 200 give 300.
        for (int i = 0; i < numGran; i++) {
            granularity = granularities.get(i);

            if (granularity.getDuration() >= preferredDuration) {
                return granularity;
            }
        }

        // we were unable to find anything that suits the preferred duration.
        return null;
    }
}
