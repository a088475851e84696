package com.melsaro.opal.javaprobe.jreInstrumenter;

/**
 * Run by JVM.createJVM with a JVM found on disk: reports that JVM's vendor and version on stderr
 * as "vendor=..." and "version=..." lines.
 */
public class PropertyPrinter {

    public static void main(String[] args) {
        System.err.println("vendor=" + System.getProperty("java.vendor"));
        System.err.println("version=" + System.getProperty("java.version"));
        System.err.flush();
    }
}
