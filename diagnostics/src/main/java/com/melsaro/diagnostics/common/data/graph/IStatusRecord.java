package com.melsaro.diagnostics.common.data.graph;

/**
 * Status codes are ordered by severity: NOT_APPLICABLE (-1) sorts below NO_DATA (0), and RED (4)
 * is the highest, so numeric comparisons can rank statuses.
 */
public interface IStatusRecord extends IRecord {
    byte NOT_APPLICABLE = -1;
    byte NO_DATA = 0;
    byte NO_RECENT_DATA = 1;
    byte GREEN = 2;
    byte YELLOW = 3;
    byte RED = 4;

    byte getStatus();

    /**
     * Is a particular record based on thresholds?
     *
     * @return TRUE if the record is based on thresholds; else FALSE
     */
    boolean isThresholdBased();

    byte evaluate(
            final INode<?> responsibleNode,
            final IGranularity granularity,
            ITreeTraverser.Level treeTraverseLevel);

    public static class Helper {
        public static final String STATUS_NONE = "none";

        /**
         * Maps a textual status to its byte. "error" and "poor" both map to RED, and any
         * unrecognised text gives NOT_APPLICABLE. A null status throws NullPointerException
         * because equals is called on it.
         */
        public static Byte getStatusByte(String status) {
            if (status.equals("good"))
                return new Byte(IStatusRecord.GREEN);
            else if (status.equals("fair"))
                return new Byte(IStatusRecord.YELLOW);
            else if (status.equals("error"))
                return new Byte(IStatusRecord.RED);
            else if (status.equals("poor"))
                return new Byte(IStatusRecord.RED);
            else if (status.equals("inactive"))
                return new Byte(IStatusRecord.NO_RECENT_DATA);
            else
                return new Byte(IStatusRecord.NOT_APPLICABLE);

        }

        /**
         * A convenience method for code that still needs a 'string' status.
         * Status bytes other than green, yellow and red are rendered as "none".
         *
         * @param statusByte the status byte to be rendered to a string
         * @return a String rendering of the status
         */
        public static String getStatusText(byte statusByte) {
            // Only GREEN, YELLOW and RED have names here. NO_DATA, NO_RECENT_DATA and
            // NOT_APPLICABLE all render as "none", so the mapping is not reversible through
            // getStatusByte.
            String status;
            switch (statusByte) {
                case IStatusRecord.GREEN:
                    status = "green";
                    break;
                case IStatusRecord.YELLOW:
                    status = "yellow";
                    break;
                case IStatusRecord.RED:
                    status = "red";
                    break;
                default:
                    status = "none";
                    break;
            }
            return status;
        }
    }
}
