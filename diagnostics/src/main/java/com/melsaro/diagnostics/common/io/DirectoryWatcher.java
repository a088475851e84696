package com.melsaro.diagnostics.common.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runnable that scans a directory for added or modified files and reports them to a listener.
 * 
 */
public class DirectoryWatcher implements Runnable {

	// this may not work for NAS and SAN-based systems hosting the file system because we are dependent on lastModified()
	// also, if the file is copied over via simple copy, it might be modified in the middle while it is being copied.  

	private File path;
	private File[] filesArray;
	private DirFilterWatcher dfw;

  private boolean recursive;

	// interval in milliseconds between reports of all scanned files
	private int frequency = 0;
	
	// time of the last full scan report
	private long lastInterval = 0;
	
	/**
	 * Last-modified time seen for each known file; entries for files that disappear are never
	 * removed.
	 */
	private HashMap<File, Long> dir = new HashMap<File, Long>();
	
	public static enum Action {
		ADDED_OR_MODIFIED, SCANNED
	};

	public static	interface Listener {
		public void process(File file, Action action);
	}
	
	private Listener listener;
	
	private boolean scanOnly = false;
	
	public DirectoryWatcher(String path) {
    this(path, "", false);
	}

  public DirectoryWatcher(String path, boolean recursive) {
	  this(path, "", recursive);
	}

  public DirectoryWatcher(String path, String filter, boolean recursive) {

    this.path = new File(path);
    dfw = new DirFilterWatcher(filter);
    this.recursive = recursive;

    // Files already there at construction are recorded without being reported, so the first run
    // reports only later changes.
    getFiles();
		
		if (filesArray != null) {
      for (File file : filesArray) {
        dir.put(file, file.lastModified());
      }
    } else {
      // listFiles returns null when the path is not a readable directory; an empty array stands in
      // for that.
      filesArray = new File[0];
    }

    this.lastInterval = System.currentTimeMillis();
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
  }
 
  public void setScanOnly(boolean flag) {
  	scanOnly = flag;
	}

  private void getFiles() {
    if (!recursive) {
    	filesArray = path.listFiles(dfw);
    } else {
      // collect all non-directory files below the path that pass the filter
      filesArray = null;
      final List<File> files = new ArrayList<File>();
      FileUtils.find(path, new FileUtils.Visitor() {
        public void visit(File file) {
          if (!file.isDirectory()) {
            if (dfw.accept(file)) {
              files.add(file);
            }
          }
        }
      });
      filesArray = files.toArray(new File[files.size()]);
    }
  }
  
	/**
	 * In scan-only mode changes are not tracked and every file is reported as SCANNED, once per
	 * frequency interval; with frequency 0 that is every run.
	 */
	public final void run() {
		
		getFiles();

		if (filesArray == null) {
			filesArray = new File[0];
			// The directory could not be listed, so no listener is called in this run.
			return;
		}

		Set<File> addedOrModifiedFiles = new HashSet<File>();

		if (!scanOnly) {
			for (File file : filesArray) {
	
	      Long current = dir.get(file);
	      if (current == null) {
	        // new file
	        dir.put(file, file.lastModified());
	        addedOrModifiedFiles.add(file);
	      }
	      else if (current != file.lastModified()) {
	      	//modified file
	        dir.put(file, file.lastModified());
	        addedOrModifiedFiles.add(file);
	      }
				
	    }

			// Process all added or modified files
			for (File file : addedOrModifiedFiles) {
				if (listener != null)
					listener.process(file, Action.ADDED_OR_MODIFIED);
			}
		}

		// Report all remaining files as scanned; in scan-only mode this does not depend on a positive frequency
		if (scanOnly || frequency > 0) {

			// scan on interval
			long now = System.currentTimeMillis();
			// With frequency 60000, a run 30 seconds after the last report skips reporting and
			// keeps the old mark.
			if (now >= this.lastInterval + frequency) {

				this.lastInterval = now;

				// Files are reported oldest first by last-modified time.
				Arrays.sort(filesArray, new Comparator<File>() {
					public int compare(File o1, File o2) {
						return (o1.lastModified() == o2.lastModified() ? 0
								: (o1.lastModified() < o2.lastModified() ? -1 : 1));
					}
				});

				
				for (File file : filesArray) {
					// Files already reported as added or modified in this run are not reported
					// twice.
					if (!addedOrModifiedFiles.contains(file) && listener != null) {
						listener.process(file, Action.SCANNED);
					}
				}
			}
		}
	}
}
