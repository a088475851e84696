/*
 * Contract for a container of search results held as six typed lists, with a total count across
 * them and an in-place merge from another container.
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import java.io.Serializable;
import java.util.List;

public interface DiagnosticsSearchResults extends Serializable {

    List<ProbeSearchResult> getProbeResults();

    List<HostSearchResult> getHostResults();

    List<TransactionSearchResult> getTransactionResults();

    List<BznTransactionSearchResult> getBznTransactionResults();

    List<ApplicationSearchResult> getApplicationResults();

    List<ServerRequestSearchResult> getServerRequestResults();

    int size();

    void merge(DiagnosticsSearchResults otherResults);
}
