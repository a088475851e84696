package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Maintains N number of worst latency.
 * It will maintain a sorted list of records.
 * Heavy usage of this class should be done sparingly,
 * i.e. not to be used for keeping track of latency every time.
 */
public class WorstByLatency implements Serializable, Iterable<IRecord> {
  static final long serialVersionUID = 820022311305544199L;

  private int             worstN           = 3;
  private long            smallestWorst;
  private List<IRecord>   worstList;


  public WorstByLatency (int N) {
    this.worstN = N;
    worstList = new ArrayList<IRecord>();
    smallestWorst = Long.MAX_VALUE;
  }

  /**
   * clears all worst records.
   */
  public void clear () {
    worstList.clear ();
    smallestWorst = Long.MAX_VALUE;
  }

  /**
   * returns an iterator over the worst list.
   */
  public Iterator<IRecord> iterator () {
    return worstList.iterator();
  }

  /**
   * add a new record to the list of worst latency records.
   * If the list is too big then the smallest element
   * will be knocked off.
   */
  public void addWorst (ITimedRecord newRecord) {
    // The list stays sorted by total time in descending order, with smallestWorst equal to its
    // last element's time.
    boolean reachedN = worstList.size () >= worstN;
    long    totalTime;

    totalTime = newRecord.getTotalTime ();
    if (totalTime <= smallestWorst) {
      // Ties with the current smallest are dropped once the list is full.
      if (reachedN) return;   // list is full and this one is not worse
      smallestWorst = totalTime;
    }

    ITimedRecord r;
    // Scans from the tail until it finds a strictly larger time, so an equal time is placed after
    // the existing entries.
    ListIterator li = worstList.listIterator (worstList.size ());
    while (li.hasPrevious ()) {
       r = (ITimedRecord) li.previous ();
       if (totalTime < r.getTotalTime ()) {
          li.next ();
          break;
       }
    }
    li.add (newRecord);
    if (reachedN) {
      // After the insert the list holds worstN + 1 records, so the last one is dropped and
      // smallestWorst is taken from the new tail.
      worstList.remove (worstList.size () -1); // this was the smallest
      r = (ITimedRecord) worstList.get (worstList.size () -1);
      smallestWorst = r.getTotalTime ();
    }
  }

}
