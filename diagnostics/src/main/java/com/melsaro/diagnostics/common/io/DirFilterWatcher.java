/*
 * Accepts a file whose name ends with the filter suffix; an empty filter, the default, accepts
 * every file.
 */
package com.melsaro.diagnostics.common.io;

import java.io.File;
import java.io.FileFilter;

class DirFilterWatcher implements FileFilter {

	private String filter = "";
	
	public DirFilterWatcher() {

	}
	
	public DirFilterWatcher(String filter) {
		this.filter = filter;
	}

	public boolean accept(File file) {
		   return ("".equals(filter)) || (file.getName().endsWith(filter));
	}


}
