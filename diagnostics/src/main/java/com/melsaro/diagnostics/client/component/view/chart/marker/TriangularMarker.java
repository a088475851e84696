/*
 * Supplies a triangle marker, pointing up or down, whose centroid sits on (x, y) and whose base is
 * 2 * unitSize wide; the fourth point repeats the apex to close the outline.
 */
package com.melsaro.diagnostics.client.component.view.chart.marker;

class TriangularMarker extends PolygonalMarker {

    private static final int COUNT = 4;
    private static final float UNIT_BASE_TO_CENTROID = (float) Math.sqrt(3) / 6;

    private final boolean pointsUp;
    private final int[] xCoords = new int[COUNT];
    private final int[] yCoords = new int[COUNT];

    protected TriangularMarker(boolean pointsUp) {
        this.pointsUp = pointsUp;
    }

    protected int[] getXCoordinates(int x, int y, int unitSize) {
        xCoords[0] = x;
        xCoords[1] = x - unitSize;
        xCoords[2] = x + unitSize;
        xCoords[3] = x;
        return xCoords;
    }

    protected int[] getYCoordinates(int x, int y, int unitSize) {
        // sqrt(3)/6 is the base-to-centroid distance of a unit-side equilateral triangle; for side
        // 10 (unitSize 5) it rounds 2.887 to 3, so when pointing up the base lies 3 below y and
        // the apex 6 above.
        int actualBaseToCentroid = Math.round(2 * unitSize * UNIT_BASE_TO_CENTROID);
        int yUnit = pointsUp ? actualBaseToCentroid : -actualBaseToCentroid;
        yCoords[0] = y - 2 * yUnit;
        yCoords[1] = y + yUnit;
        yCoords[2] = y + yUnit;
        yCoords[3] = y - 2 * yUnit;
        return yCoords;
    }

    protected int getCount() {
        return COUNT;
    }

}
