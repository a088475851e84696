package com.melsaro.diagnostics.ec.api;

/**
 * The interface which defines how URI will be aggregated. The URI passed here
 * could actually be a combination of url, serviceName, serverName, or portNo.
 * 
 */
public interface IURIAggregator {
  /**
   * Identity aggregator that returns each URI unchanged, so every distinct URI is kept as its own
   * aggregation key.
   */
  public static final IURIAggregator DEFAULT = new IURIAggregator() {
    @Override
    public String getAggregationURI(String URI) {
      return URI;
    }
  };
  /**
   * Implements the specific logic for aggregating the URI.
   * 
   * 
   * @param URI
   *          A combination of following like url/serviename/servername/portno
   * @return The aggregated representation of the URI Strings
   */
  public String getAggregationURI(String URI);
}
