/*
 * Receives scan events: each JVM found, and each recursively scanned directory's start and end.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;

interface JVMScanningListener {

	void jvmFound(JVM jvm);

	void scanningDirectory(File scannedDir);

	void scannedDirectory(File scannedDir);

}
