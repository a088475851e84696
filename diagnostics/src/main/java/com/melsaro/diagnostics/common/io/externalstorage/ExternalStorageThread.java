/*
 * Worker for external storage. Each implRun call removes timed-out mediums, takes one CachingBlock
 * from the queue and stores it in the block's own medium or in the thread's current medium. The
 * current medium is replaced when it is closed or full. Replaced mediums are kept by weak
 * reference in order and closed once the manager reports them timed out. A failure marks the block
 * stored with no medium and passes the throwable to the manager.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.ResizableOutputBuffer;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.util.StateRunnable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ExternalStorageThread extends StateRunnable {
	private StorageMedium medium;
	/**
	 * Retired mediums in the order they were retired; weak references let collected ones drop out.
	 */
	private LinkedList<WeakReference<StorageMedium>> timeoutMediums;
	private IStorageThreadManager manager;
	private final MonitoredQueue storageQueue;
    private final ResizableOutputBuffer buffer;
    /**
     * Serialises blocks into buffer, which is cleared after every block.
     */
    private final IWritable.DataOut dataout;
    
	public ExternalStorageThread(IStorageThreadManager manager, MonitoredQueue storageQueue, NodeDataFactory factory) {
		this.manager = manager;
		this.storageQueue = storageQueue;
		timeoutMediums = new LinkedList<WeakReference<StorageMedium>>();
		buffer = new ResizableOutputBuffer();
        dataout = new IWritable.DataOut.Impl(buffer, factory, null);
	}
	
	private StorageMedium getMedium() throws IOException {
		if (null == medium) {
			medium = manager.createMedium();
		} else {
    	    // Locks the medium so that the closed and full checks and its retirement happen
    	    // together with timeoutMediums, which locks it too.
    	    synchronized (medium) {
                if (medium.isClosed()) {
                	timeoutMediums.add(new WeakReference<StorageMedium>(medium));
                	medium = manager.createMedium();
                } else if (manager.isMediumFull(medium)) {
                	// A full medium is told its output is done before it is retired; a closed one
                	// is not.
                	medium.outputDone();
                	timeoutMediums.add(new WeakReference<StorageMedium>(medium));
                	medium = manager.createMedium();
                }
    	    }
		}
		return medium;
	}
	
	private void timeoutMediums() {
		while (timeoutMediums.size() > 0) {
			WeakReference<StorageMedium> ref = timeoutMediums.getFirst();
			StorageMedium medium = ref.get();
			// The medium was already collected, so its entry is simply removed.
			if (null == medium) {
				timeoutMediums.removeFirst();
				continue;
			}
			// Stops at the first medium that has not timed out; mediums retired after it are not
			// checked.
			if (!manager.hasTimedOut(medium)) {
				break;
			}
			timeoutMediums.removeFirst();
			try {
				synchronized (medium) {
					if(!medium.isClosed()) {
						Loggers.EXTERNALSTORAGE.warning("closing timed out external storage data");
						// A false result from close is logged as a failed delete.
						if(!medium.close()) {
							Loggers.EXTERNALSTORAGE.warning("failed to delete timed out external storage file");
						}
					}
				}
			} catch (IOException ioe) {
				Loggers.EXTERNALSTORAGE.warning("error closing timed out external storage file", ioe);
			}
		}
	}

	public boolean implRun() {
		// Timeouts are handled before the dequeue, which can block, and again after it.
		timeoutMediums();
		CachingBlock block;
		try {
			block = (CachingBlock) storageQueue.dequeue();
		} catch (InterruptedException ie) { 
			// An interrupted wait returns true, like a normal pass.
			return true; 
		}
		timeoutMediums();
		try {
			StorageMedium medium = block.getMedium();
			// A block that already has a medium keeps it; only the others use the current medium.
			if (null == medium) {
				medium = getMedium();
			}
			block.store(medium, dataout);
		} catch (Throwable t) {
			// pass Throwables to external storage manager
			block.markAsStored(null);
			 manager.storageException(t);
		}
		
		// Runs after success and after failure, so the next block starts with an empty buffer.
		buffer.clear();
		return true;
	}
	
}
