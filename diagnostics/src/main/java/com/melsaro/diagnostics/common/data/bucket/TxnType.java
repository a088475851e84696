/*
 * Names eight integer transaction types, 0 through 7, and gives static tests that sort a type into
 * overlapping groups such as real, summary, VU, TZ and LR offline, plus a readable label for each.
 * A type may belong to several groups at once, for example SUMMARY_VU_SR_TYPE is both real and
 * summary.
 */
package com.melsaro.diagnostics.common.data.bucket;

public abstract class TxnType
{
    public static final int LR_OFFLINE_TYPE = 0;
    public static final int TZ_VU_TYPE = 1;
    public static final int TZ_RU_TYPE = 2;
    public static final int LR_OFFLINE_SR_TYPE = 3;
    public static final int SUMMARY_VU_TYPE = 4;
    public static final int SUMMARY_VU_SR_TYPE = 5;
    public static final int SUMMARY_RU_TYPE = 6;
    public static final int SUMMARY_TREE_TYPE = 7;

    /**
     * Holds only while the constants run without gaps from 0 to SUMMARY_TREE_TYPE, giving 8; a new
     * type above 7 must change this.
     */
    public static final int getTxnTypeCount()
    {
        return SUMMARY_TREE_TYPE + 1;
    }

    public static String getTypeString(int type)
    {
        // Returned for any value outside 0 to 7.
        String result = "unkown transaction type";

        switch (type)
        {
            case LR_OFFLINE_TYPE:
                result = "LoadRunner/PC Offline Virtual User Transaction";
                break;

            case TZ_VU_TYPE:
                result = "Topaz BPM Transaction";
                break;

            case TZ_RU_TYPE:
                result = "Real User Transaction";
                break;

            case LR_OFFLINE_SR_TYPE:
                result = "LoadRunner/PC Offline Server Request";
                break;

            case SUMMARY_VU_TYPE:
                result = "Diagnostics Virtual User Summary";
                break;

            case SUMMARY_VU_SR_TYPE:
                result = "Diagnostics Virtual User Server Requests Summary";
                break;

            case SUMMARY_RU_TYPE:
                result = "Diagnostics Real User Summary";
                break;

            case SUMMARY_TREE_TYPE:
                result = "Diagnostics Tree Summary";
                break;
        }

        return result;
    }

    /**
     * Includes SUMMARY_VU_SR_TYPE, so virtual-user server request summaries count as real but not
     * as VU types.
     */
    public static boolean isRealType(int type)
    {
        return ((type == TZ_RU_TYPE)
            || (type == LR_OFFLINE_SR_TYPE)
            || (type == SUMMARY_RU_TYPE)
            || (type == SUMMARY_VU_SR_TYPE));
    }

    /**
     * Of the four real types, only the LR offline server request passes.
     */
    public static boolean isFirstLevelRealType(int type)
    {
        return ((type == LR_OFFLINE_SR_TYPE));
    }

    public static boolean isSummaryType(int type)
    {
        return ((type == SUMMARY_RU_TYPE)
            || (type == SUMMARY_VU_TYPE)
            || (type == SUMMARY_VU_SR_TYPE)
            || (type == SUMMARY_TREE_TYPE));
    }

    public static boolean isVUType(int type)
    {
        return ((type == SUMMARY_VU_TYPE) || (type == LR_OFFLINE_TYPE)
            || (type == TZ_VU_TYPE));
    }

    /**
     * Of the three VU types, only the VU summary passes.
     */
    public static boolean isFirstLevelVUType(int type)
    {
        return ((type == SUMMARY_VU_TYPE));
    }

    /**
     * Covers three of the four summary types; SUMMARY_TREE_TYPE is excluded.
     */
    public static boolean isFirstLevelBucket(final int txnType)
    {
        return SUMMARY_RU_TYPE == txnType
            || SUMMARY_VU_TYPE == txnType
            || SUMMARY_VU_SR_TYPE == txnType;
    }

    public static boolean isTZType(final int txnType)
    {
        return TZ_RU_TYPE == txnType || TZ_VU_TYPE == txnType;
    }

    /**
     * Returns true if the specified type is either LR Offline Transaction
     * or LR Server Request type.
     */
    public static boolean isLROfflineType(final int txnType)
    {
        return LR_OFFLINE_TYPE == txnType || LR_OFFLINE_SR_TYPE == txnType;
    }
}
