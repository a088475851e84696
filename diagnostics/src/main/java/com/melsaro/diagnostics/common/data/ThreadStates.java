/*
 * Describes how a thread's time splits across eight states, as integer contributions indexed by
 * the state constants. It is built from a precomputed array, from a single state, or from a JSON
 * object keyed by state name. getPrevailingState picks the largest contribution, and the static
 * helpers convert between state codes and the names in stateKey.
 */
package com.melsaro.diagnostics.common.data;

import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.Serializable;
import java.util.Iterator;

public class ThreadStates implements Serializable {

    private static final long serialVersionUID = -3038173167114768540L;

    public static final int DEADLOCKED = 0;
    public static final int BLOCKED = DEADLOCKED + 1;
    public static final int RUNNING = BLOCKED + 1;
    public static final int IO = RUNNING + 1;
    public static final int SLEEPING = IO + 1;
    public static final int WAITING = SLEEPING + 1;

    public static final int UNKNOWN = WAITING + 1;
    public static final int STARVATION = UNKNOWN + 1;
    public static final int STATE_MAX = STARVATION + 1;

    /**
     * Names must stay in the same order as the constants, since getStateString and getStateIndex
     * translate by array position.
     */
    private static final String stateKey[] = {"DEADLOCKED", "BLOCKED", "RUNNING", "IO", "SLEEPING", "WAITING", "UNKNOWN", "STARVATION"};

    private final int[] states;

    /**
     * Reads go through this method rather than the field, so a subclass can supply a different
     * array.
     */
    protected int[] _states() {
        return states;
    }

    /**
     * Use pre-calculated states
     * @param precalculatedStates - contributions indexed by state constant
     */    
    public ThreadStates(int[] precalculatedStates) {
        // The caller's array is kept by reference and its length is not checked against STATE_MAX;
        // getContribution tolerates shorter arrays.
        states = precalculatedStates;
    }

    /**
     * Give a single state the full contribution
     * @param singleState state as per constants DEADLOCKED .. STARVATION
     */
    public ThreadStates(int singleState) {
        states = new int[STATE_MAX];
        // 1000 is the full contribution given to one state; an index outside 0..7 throws
        // ArrayIndexOutOfBoundsException.
        states[singleState] = 1000;
    }


    /**
     * Initialize from JSON Thread
     * @param thread JSONObject of thread
     *
     * @throws JSONException if the state contributions cannot be read
     */
    public ThreadStates(JSONObject thread) throws JSONException {
        // States missing from the JSON stay at 0.
        states = new int[STATE_MAX];

        JSONObject stateContributions = thread.getJSONObject("diagstatepercentcontribution");
        Iterator<String> keys = stateContributions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // An unknown key maps to STATE_MAX, which is out of range, so that key is skipped.
            int index = getStateIndex(key);
            if (index >= STATE_MAX) {
                continue;
            }
            int contribution = stateContributions.getInt(key);
            states[index] = contribution;
        }
    }

    public int getContribution(int state) {
        int[] st = _states();
        // An index at or past the array length yields 0 instead of throwing, e.g.
        // getContribution(STATE_MAX) on an eight-element array.
        return state < st.length ? st[state] : 0;
    }

    /**
     * The strict greater-than sends ties to the lowest index and lets no zero or negative value
     * win. For example, {0, 400, 400, 200, ...} returns BLOCKED, and an all-zero array returns
     * UNKNOWN.
     */
    public int getPrevailingState() {
        int[] st = _states();
        int maximum = 0;
        int state = -1;
        for (int i = 0; i < st.length; i++) {
            if (st[i] > maximum) {
                maximum = st[i];
                state = i;
            }
        }
        return state < 0 ? UNKNOWN : state;
    }

    public static String getStateString(int state) {
        try {
            return stateKey[state];
        } catch (IndexOutOfBoundsException e) {
            return "INVALID";
        }
    }

    public static int getStateIndex(String stateStr) {
        // Matching is exact and case-sensitive; an unmatched or null name returns STATE_MAX, which
        // the JSON constructor treats as not found.
        for (int index = 0; index < stateKey.length; index++) {
            if (stateKey[index].equals(stateStr)) {
                return index;
            }
        }
        return STATE_MAX;

    }
}
