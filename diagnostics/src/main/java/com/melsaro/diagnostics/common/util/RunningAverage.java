/*
 * Returns the truncated integer mean of the most recent values, keeping at most capacity of them.
 */
package com.melsaro.diagnostics.common.util;

import java.util.LinkedList;

public class RunningAverage {

  private LinkedList<Long> values = new LinkedList<Long>();
  private final int capacity;

  public RunningAverage(int capacity) {
    this.capacity = capacity;
  }

  public long get(long value) {
    long res = 0;
    if (values.size() >= capacity) {
      values.removeFirst();
    }
    values.add(value);
    for (Long element : values) {
      res += element;
    }
    // Integer division truncates: with capacity 3, inputs 1, 2, 3, 4 give 1, 1, 2, 3.
    res /= values.size();
    return res;
  }

  public static void main(String[] args) {
    RunningAverage ra = new RunningAverage(3);
    System.out.println(ra.get(1));
    System.out.println(ra.get(2));
    System.out.println(ra.get(3));
    System.out.println(ra.get(4));
    System.out.println(ra.get(5));
    System.out.println(ra.get(6));
  }
}
