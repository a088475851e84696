/*
 * Assigns a fixed colour to each entity key, keeping separate assignments for each data handle
 * type. The per-type maps are created lazily on first use and kept in a static map, so every
 * ColorManager instance sees the same assignments.
 */
package com.melsaro.diagnostics.client.component.colormanager;

import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.EntityKey;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorManager {

  private static final HashMap<DataHandleFactory.DataHandleType, ColorMap> entityColorMap =
          new HashMap<DataHandleFactory.DataHandleType, ColorMap>();

  public Color lookupColorForDataTypeAndName(DataHandleFactory.DataHandleType dataType, EntityKey key) {
    ColorMap colorMap = entityColorMap.get(dataType);
    if (null == colorMap) {
      colorMap = new ColorMap();
      entityColorMap.put(dataType, colorMap);
    }
    return colorMap.getColor(key);
  }

  public ColorMap getColorMapForDataType(DataHandleFactory.DataHandleType dataType) {
    ColorMap colorMap = entityColorMap.get(dataType);
    if (null == colorMap) {
      colorMap = new ColorMap();
      entityColorMap.put(dataType, colorMap);
    }
    return colorMap;
  }

  public static class ColorMap {
    private Map<EntityKey, Color> colorMap = new HashMap<EntityKey, Color>();

    public Color getColor(EntityKey key) {
      Color color = colorMap.get(key);
      if (null == color) {
        // A new key takes the palette entry at the current map size modulo the palette length;
        // with a palette of eight, the ninth key reuses the first colour. Keys added through
        // putColor also count toward size, which shifts later automatic picks.
        color = ColorsAndBorders.MERCURY_STANDARD_COLORS[size() % ColorsAndBorders.MERCURY_STANDARD_COLORS.length];
        colorMap.put(key, color);
      }
      return color;
    }

    public void putColor(EntityKey key, Color color) {
      colorMap.put(key, color);
    }

    public int size() {
      return colorMap.size();
    }
  }

}
