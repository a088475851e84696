package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.ProfileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The instrumentation points of the probe, read from its points file. Each [section] is one point:
 * <pre>
 * [Point name]
 * class  = regular expression on the dotted class name (required)
 * method = regular expression on the method name (default: every method)
 * layer  = layer the methods are reported under (default: the section name)
 * </pre>
 */
public class PointsConfiguration {

    private final List<Point> points = new ArrayList<Point>();

    public PointsConfiguration(File pointsFile) {
        ProfileReader reader = new ProfileReader(pointsFile);
        String[] sections = reader.getSectionNames();
        for (int i = 0; i < sections.length; i++) {
            String classRegex = reader.getProfileString(sections[i], "class", null);
            if (classRegex == null || classRegex.length() == 0) {
                continue;
            }
            String methodRegex = reader.getProfileString(sections[i], "method", ".*");
            String layer = reader.getProfileString(sections[i], "layer", sections[i]);
            points.add(new Point(Pattern.compile(classRegex), Pattern.compile(methodRegex), layer));
        }
    }

    public int size() {
        return points.size();
    }

    /**
     * True when some point selects methods of the class.
     */
    public boolean selectsClass(String className) {
        return getLayer(className, null) != null;
    }

    /**
     * The layer of the first point that selects the method (or, with a null method name, the
     * class), or null when no point selects it.
     */
    public String getLayer(String className, String methodName) {
        for (Point point : points) {
            if (point.classPattern.matcher(className).matches()
                    && (methodName == null || point.methodPattern.matcher(methodName).matches())) {
                return point.layer;
            }
        }
        return null;
    }

    private static class Point {
        final Pattern classPattern;
        final Pattern methodPattern;
        final String layer;

        Point(Pattern classPattern, Pattern methodPattern, String layer) {
            this.classPattern = classPattern;
            this.methodPattern = methodPattern;
            this.layer = layer;
        }
    }
}
