/*
 * Supplies the vertices of an X-shaped marker centered on (x, y) for PolygonalMarker to outline
 * and fill; both coordinate arrays are reused buffers, so each call overwrites the values returned
 * by the previous one.
 */
package com.melsaro.diagnostics.client.component.view.chart.marker;

class CrossMarker extends PolygonalMarker {
    private static final int COUNT = 13;

    private final int[] xCoords = new int[COUNT];
    private final int[] yCoords = new int[COUNT];

    /**
     * Walks the outline around the cross starting at the left notch; point 12 repeats point 0 so
     * the polyline closes.
     */
    protected int[] getXCoordinates(int x, int y, int size) {
        final int xUnit = getUnit(size);
        xCoords[0] = x - xUnit;
        xCoords[1] = x - 2 * xUnit;
        xCoords[2] = x - xUnit;
        xCoords[3] = x;
        xCoords[4] = x + xUnit;
        xCoords[5] = x + 2 * xUnit;
        xCoords[6] = x + xUnit;
        xCoords[7] = x + 2 * xUnit;
        xCoords[8] = x + xUnit;
        xCoords[9] = x;
        xCoords[10] = x - xUnit;
        xCoords[11] = x - 2 * xUnit;
        xCoords[12] = x - xUnit;
        return xCoords;
    }

    protected int[] getYCoordinates(int x, int y, int size) {
        final int yUnit = getUnit(size);
        yCoords[0] = y;
        yCoords[1] = y - yUnit;
        yCoords[2] = y - 2 * yUnit;
        yCoords[3] = y - yUnit;
        yCoords[4] = y - 2 * yUnit;
        yCoords[5] = y - yUnit;
        yCoords[6] = y;
        yCoords[7] = y + yUnit;
        yCoords[8] = y + 2 * yUnit;
        yCoords[9] = y + yUnit;
        yCoords[10] = y + 2 * yUnit;
        yCoords[11] = y + yUnit;
        yCoords[12] = y;
        return yCoords;
    }

    protected int getCount() {
        return COUNT;
    }

    /**
     * Half the size rounded up: size 5 gives 3 and size 4 gives 2, and the arm tips lie 2 units
     * from the center on each axis.
     */
    private int getUnit(int size) {
        return (1 + size) / 2;
    }

}
