/*
 * Tracks which group and flavor the client is showing. For the LR and PC flavors it also follows
 * the matching run through a data-source listener. changeState records the new GroupBy, maps the
 * flavor string to a GroupBy.Flavor, swaps the run listener and fires solutionStateChanged. The
 * inner RunHandleListener then stores each new IRun and fires again only when the run's start, end
 * or state moves. changeState, the getters and the listener callback all hold the instance lock,
 * so a callback sees a consistent groupBy and flavor.
 */
package com.melsaro.diagnostics.client.solution;

import com.melsaro.diagnostics.client.datasource.DataHandle;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

import java.util.Calendar;
import java.util.Date;

import mercury.picocontainer.Disposable;

public class SolutionState extends SwingEventListenable<SolutionState.Listener>
        implements SolutionElement, Disposable {
  private final DataSource dataSource;
  /**
   * Non-null only while a run-info subscription is live. The callback compares itself with this
   * field to ignore calls from a listener that has since been replaced or removed.
   */
  private DataHandleListener<IRun> runListener;
  private GroupBy.Flavor flavor;
  private GroupBy groupBy;
  /**
   * Most recent non-null, error-free IRun delivered to the current listener. It is null until the
   * first one arrives and is not cleared when the state changes.
   */
  private IRun lastKnownRunData;
  private final Solution solution;

  public SolutionState(DataSource dataSource, Solution solution) {
    // Listener.class names the interface whose methods are fired through getInputListener().
    super(Listener.class, 1);
    this.dataSource = dataSource;
    this.solution = solution;
  }

  public synchronized void changeState(GroupBy newGroupBy,
                                       String initialTimeGranularity,
                                       String newFlavor) {
    groupBy = newGroupBy;
    // The flavor string is matched case-sensitively and untrimmed against each flavor's name, so "
    // LR" falls through to STAND_ALONE. Only a null, empty or all-blank string takes this first
    // branch.
    if (null == newFlavor || 0 == newFlavor.trim().length()) {
      flavor = GroupBy.Flavor.STAND_ALONE;
    } else if (newFlavor.equals(GroupBy.Flavor.LR.getName())) {
      flavor = GroupBy.Flavor.LR;
    } else if (newFlavor.equals(GroupBy.Flavor.PC.getName())) {
      flavor = GroupBy.Flavor.PC;
    } else if (newFlavor.equals(GroupBy.Flavor.AM.getName())) {
      flavor = GroupBy.Flavor.AM;
    } else {
      flavor = GroupBy.Flavor.STAND_ALONE;
    }
    // Drops the previous subscription first, so at most one RunHandleListener is registered. A
    // late callback from the old one then fails the identity check in dataChanged.
    if (null != runListener) {
      dataSource.removeListener(runListener);
      runListener = null;
    }
    // Only LR and PC follow run info. AM and STAND_ALONE leave runListener null, so
    // lastKnownRunData stays as it was.
    if (GroupBy.Flavor.LR == flavor || GroupBy.Flavor.PC == flavor) {
      DataHandle handle =
          dataSource.getDataHandleFactory().createRunInfoHandle(newGroupBy);
      runListener = new RunHandleListener();
      dataSource.addListener(handle, runListener);
    }
    // Fired while holding the lock and with whatever run data is already known. That data may be
    // null, or may belong to the previous GroupBy until the new listener delivers.
    getInputListener().solutionStateChanged(lastKnownRunData, newGroupBy, flavor);
  }

  public synchronized GroupBy.Flavor getFlavor() {
    return flavor;
  }

  public synchronized Calendar getRunStart() {
    long start;
    // With no run data the start is 0, so the returned Calendar is at the epoch in the default
    // time zone. A fresh Calendar is built on each call.
    if (null == lastKnownRunData) {
      start = 0;
    } else {
      start = lastKnownRunData.getStartTime();
    }
    Calendar runStart = Calendar.getInstance();
    runStart.setTime(new Date(start));
    return runStart;
  }

  public synchronized GroupBy getGroupBy() {
    return groupBy;
  }

  /**
   * Afterwards runListener is null, so any callback still in flight from the removed listener is
   * ignored.
   */
  public void dispose() {
    if (null != dataSource && null != runListener) {
      dataSource.removeListener(runListener);
      runListener = null;
    }
  }

  public interface Listener {
    /**
     * data is null when no run has been received yet.
     */
    void solutionStateChanged(IRun data, GroupBy gb, GroupBy.Flavor flavor);
  }

  private class RunHandleListener extends DataHandleListener.Adapter<IRun> {
    public void dataChanged(IRun run, Exception error) {
      // Errors and null runs are dropped silently, leaving the last known run in place.
      if (error != null || run == null) {
        return;
      }
      synchronized(SolutionState.this) {
        if (SolutionState.RunHandleListener.this == SolutionState.this.runListener) {
          boolean fireChanged = false;
          // The first run always fires. Later ones fire only if start, end or state differ: start
          // 1000 and end 0 followed by start 1000 and end 5000 fires because the end moved.
          if (null == lastKnownRunData) {
            fireChanged = true;
          } else {
            if (lastKnownRunData.getStartTime() != run.getStartTime()) {
              fireChanged = true;
            }
            if (lastKnownRunData.getEndTime() != run.getEndTime()) {
              fireChanged = true;
            }
            if (lastKnownRunData.getState() != run.getState()) {
              fireChanged = true;
            }
            // This tests the incoming run data, so a deletion takes effect on the update that
            // carries it.
            if (run.isDeleted() && null != runListener) {
              solution.displayRunStoppedPanel();
              dataSource.removeListener(runListener);
              runListener = null;
            }
          }
          // Stored even when nothing fires, so getRunStart and toString see the newest run.
          lastKnownRunData = run;
          if (fireChanged) {
            getInputListener().solutionStateChanged(lastKnownRunData, groupBy, flavor);
          }
        }
      }
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("\n\tFlavor:    ").append(flavor);
    buf.append("\n\tGroupBy:   ").append(groupBy);
    if (null != lastKnownRunData) {
      buf.append("\n\tRunStart:  ").append(lastKnownRunData.getStartTime());
      buf.append("\n\tRunEnd:    ").append(lastKnownRunData.getEndTime());
      // Only the first matching status is printed, checked in the order deleted, started,
      // starting, stopped, stopping. If none match, no status line appears.
      if (lastKnownRunData.isDeleted()) {
        buf.append("\n\tRunStatus: ").append(" Deleted");
      } else if (lastKnownRunData.isStarted()) {
        buf.append("\n\tRunStatus: ").append(" Started");
      } else if (lastKnownRunData.isStarting()) {
        buf.append("\n\tRunStatus: ").append(" Starting");
      } else if (lastKnownRunData.isStopped()) {
        buf.append("\n\tRunStatus: ").append(" Stopped");
      } else if (lastKnownRunData.isStopping()) {
        buf.append("\n\tRunStatus: ").append(" Stopping");
      }
    }
    return buf.toString();
  }
}
