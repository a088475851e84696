/*
 * Immutable pair of data start and end times, compared by value through both fields.
 */
package com.melsaro.diagnostics.client.component.helpers;

public class DataInterval {
  private final long dataStartTime;
  private final long dataEndTime;

  public DataInterval(final long dataStartTime, final long dataEndTime) {
    this.dataStartTime = dataStartTime;
    this.dataEndTime = dataEndTime;
  }

  public long getDataStartTime() {
    return dataStartTime;
  }

  public long getDataEndTime() {
    return dataEndTime;
  }

  public String toString() {
    return new StringBuffer()
      .append("DataInterval{")
      .append("dataStartTime=").append(dataStartTime)
      .append(", dataEndTime=").append(dataEndTime)
      .append("}").toString();
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DataInterval)) return false;

    final DataInterval dataInterval = (DataInterval) o;

    if (dataEndTime != dataInterval.dataEndTime) return false;
    if (dataStartTime != dataInterval.dataStartTime) return false;

    return true;
  }

  /**
   * Folds each long's high and low 32 bits together and combines the two with multiplier 29; start
   * 0 and end 5 give 29*0 + 5 = 5. Both fields feed equals and hashCode, so equal intervals hash
   * alike.
   */
  public int hashCode() {
    int result;
    result = (int) (dataStartTime ^ (dataStartTime >>> 32));
    result = 29 * result + (int) (dataEndTime ^ (dataEndTime >>> 32));
    return result;
  }
}
