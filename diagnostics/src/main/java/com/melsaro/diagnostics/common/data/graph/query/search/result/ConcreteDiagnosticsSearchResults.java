/*
 * Holds six lists of search results, one per result kind, and combines results from several
 * sources into one container. The lists are stored as given, and the getters return those same
 * list objects, so callers and merge share and change them directly. size sums the six list
 * lengths, and merge appends each list of the other container onto the matching list here.
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import java.util.ArrayList;
import java.util.List;

public class ConcreteDiagnosticsSearchResults implements DiagnosticsSearchResults {

    private final List<HostSearchResult> hostResults;
    private final List<ProbeSearchResult> probeResults;
    private final List<TransactionSearchResult> transactionResults;
    private final List<BznTransactionSearchResult> bznTransactionResults;
    private final List<ApplicationSearchResult> applicationResults;
    private final List<ServerRequestSearchResult> serverRequestResults;

    /**
     * Stores the caller's lists without copying them. merge later calls addAll on them, so each
     * list must accept additions; an unmodifiable list would throw UnsupportedOperationException
     * there.
     */
    public ConcreteDiagnosticsSearchResults(
        List<HostSearchResult> hostResults,
        List<ProbeSearchResult> probeResults,
        List<TransactionSearchResult> transactionResults,
        List<BznTransactionSearchResult> bznTransactionResults,
        List<ApplicationSearchResult> applications,
        List<ServerRequestSearchResult> serverRequests
    ) {
        this.hostResults = hostResults;
        this.probeResults = probeResults;
        this.transactionResults = transactionResults;
        this.bznTransactionResults = bznTransactionResults;
        this.applicationResults = applications;
        this.serverRequestResults = serverRequests;
    }


    /**
     * Starts with six empty, growable lists, which suits a container that other results are merged
     * into.
     */
    public ConcreteDiagnosticsSearchResults() {
        this(
            new ArrayList<HostSearchResult>(),
            new ArrayList<ProbeSearchResult>(),
            new ArrayList<TransactionSearchResult>(),
            new ArrayList<BznTransactionSearchResult>(),
            new ArrayList<ApplicationSearchResult>(),
            new ArrayList<ServerRequestSearchResult>()
        );
    }

    public List<HostSearchResult> getHostResults() {
        return hostResults;
    }

    public List<ProbeSearchResult> getProbeResults() {
        return probeResults;
    }

    public List<TransactionSearchResult> getTransactionResults() {
        return transactionResults;
    }

    public List<BznTransactionSearchResult> getBznTransactionResults() {
        return bznTransactionResults;
    }

    public List<ApplicationSearchResult> getApplicationResults() {
        return applicationResults;
    }

    public List<ServerRequestSearchResult> getServerRequestResults() {
        return serverRequestResults;
    }

    /**
     * Counts results of every kind together; an empty container gives 0.
     */
    public int size() {
        return hostResults.size()
               + probeResults.size()
               + transactionResults.size()
               + bznTransactionResults.size()
               + applicationResults.size()
               + serverRequestResults.size();
    }

    /**
     * Appends in place and does not remove duplicates. Example: 2 host results here and 3 in
     * otherResults leave 5 host results here.
     */
    public void merge(DiagnosticsSearchResults otherResults) {
        hostResults.addAll(otherResults.getHostResults());
        probeResults.addAll(otherResults.getProbeResults());
        transactionResults.addAll(otherResults.getTransactionResults());
        bznTransactionResults.addAll(otherResults.getBznTransactionResults());
        applicationResults.addAll(otherResults.getApplicationResults());
        serverRequestResults.addAll(otherResults.getServerRequestResults());
    }
}
