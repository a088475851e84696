package com.melsaro.diagnostics.common.data;

/**
 * A filter that a fragment goes through. getRequiredFragmentKeyMask says which FragmentAccessor
 * elements evaluateAndConsume will ask for.
 */
public interface IFragmentRule {
    /**
     * Single-bit flags, meant to be combined with OR into the mask. Any new value must use an
     * unused bit.
     */
    public static final int NO_DATA = 0x0;
	public static final int FRAGMENT_ID = 0x1;
	public static final int HTTP_STATUS = 0x2;
	public static final int PAYLOAD = 0x4;
    public static final int CONSUMER_ID = 0x8;
    public static final int LATENCY = 0x10;
    public static final int CPU_USAGE = 0x20;

    /**
     * A bit mask of expected data values from the FragmentAccessor on any call
     * @return an integer bitmask of expected data
     */
	public int getRequiredFragmentKeyMask();
    /**
     * Determine if this fragment rule consumes the fragment associated with the FragmentAccessor. Fragment
     * rules in an inclusive list will consume a fragment by default unless another rule that looked at it
     * before it precedes this one. Conversely, fragment rules in an exclusive list will NOT consume a fragment
     * unless all exclusion rules ahead of this on in the list are evaluated.
     *
     * @param fa the fragment accessor
     * @return <code>true</code> if this fragment should be consumed (potentially sent off our box for further processing.
     * @throws java.lang.Exception if a problem occurred during the processing of this rule
     */
	public boolean evaluateAndConsume(FragmentAccessor fa) throws Exception;

	/**
	 * Declared again here only to restate Object.toString; implementations get it anyway.
	 */
	public String toString();

    /**
     * A simple callback mechanism to allow the designer of the rule to express it's desire to
     * collect call profile information if the rule is a Fragment Consumer ( if it also
     * evaluates to true ).
     *
     * @return true if this rule indicates intentions to collect call profile data
     */
    public boolean prescribesCallProfileCollection();

    /**
     * A simple callback mechanism to allow the designer of a rule to indicate its intent to capture
     * a payload from a current transaction, and to send the payload to a call profile record
     * associated with this rule.  If this rule is a fragment consumer, then it's payload
     * will be associated with the last rule encountered that prescribed call profile data
     * collection.  If call profile data collection is not prescribed, then the payload
     * will be sent as a separate record.
     *
     * @return true if this rule indicates intentions to attach the payload to call profile data
     */
    public boolean prescribesPayloadToCallProfileAttachment();

    /**
     * A simple callback mechanism to allow the designer of the rule to express it's desire to
     * collect cross vm call profile information if the rule is a Fragment Consumer ( if it
     * also evaluates to true ).  Though on the surface this and prescribesCallProfileCollection()
     * look redundant, in practice only a few rules should be responsible for asking for really
     * deep profile data.
     *
     * @return true if this rule indicates intentions to collect call profile data, along with
     * linking the data to a cross-probe serialized data set
     */
    public boolean prescribesCrossVMCallProfileCollection();

    /**
     * Elements are fetched by the IFragmentRule bit constants. Whether a given id is supported
     * depends on the probe.
     */
    public interface FragmentAccessor {
        /**
         * This accessor method takes an integer as an offest in an enumerated list of return types
         * where the value returned is dependent on the offset provided.  Any given probe may or
         * may not support a given key id.
         *
         * @param key_id the key of the requested fragment element
         * @return the fragment element for the given key
         */
        Object getFragmentElement(int key_id);
    }

}
