/*
 * Turns a map of external navigation parameters into a context holding probe, host, transaction,
 * page-fragment and time-range data. The constructor reads plain keys plus indexed keys such as
 * trans_name0 and page_url0. It converts second-based bounds to milliseconds and rejects a range
 * with only one bound. Every field except the cached fragment regex is fixed at construction.
 * getFragmentsAsRegEx builds that regex on first use and caches it.
 */
package com.melsaro.diagnostics.client.solution.navigation;

import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BACNavigationContext extends NavigationContext implements TimeRangeContext {
    private final String probeName;
    private final String probeGroupName;
    private final String hostName;
    private final List<String> fragments;
    private final List<Transaction> transactions;
    private final long timeStart;
    private final long timeEnd;
    private final long duration;
    private String fragmentRegEx;

    public BACNavigationContext(Map<String, String> parameters) {
        // No node data is selected here; this context carries only the parsed parameters.
        super(null);

        this.probeName = parameters.get("probe_name");
        this.hostName = parameters.get("server_name");
        this.probeGroupName = parameters.get("probe_group_name");
        // Transactions are extracted before the time range because the no-range branch below reads
        // them to pick the default duration.
        this.transactions = extractTransactions(parameters);
        this.fragments = extractFragments(parameters);

        final String timeStart = parameters.get("time_from");
        final String timeEnd = parameters.get("time_to");

        // Time range was passed (values in seconds)
        if( timeStart != null && timeEnd != null )
        {
            try {
                // Seconds become milliseconds: time_from=100 and time_to=160 give start 100000,
                // end 160000 and duration 60000.
                this.timeStart = 1000L*Long.valueOf(timeStart);
                this.timeEnd = 1000L*Long.valueOf(timeEnd);
                this.duration = this.timeEnd - this.timeStart;
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Parameters passed from BAC were malformed: start = "+timeStart+ ", end = "+timeEnd);
            }
        }
        // Only one bound of the time range was passed
        else if( (timeStart == null && timeEnd != null) || (timeStart != null && timeEnd == null) ) {
            // Exactly one bound present is rejected rather than treated as open-ended.
            throw new IllegalArgumentException("Parameters passed from BAC were malformed: start = "+timeStart+ ", end = "+timeEnd);
        }
        else
        {
            // No time range was passed at all
            this.timeStart = -1L;
            // -1 marks an absent bound; hasTimeRange tests both for this value.
            this.timeEnd = -1L;

            // start and end remain unset; when transactions are present, default to a one-hour duration
            if( !transactions.isEmpty() ) {
                // One hour in milliseconds, 3,600,000, is used when transactions exist but no
                // range was given.
                this.duration = 60*60*1000L;
            }
            else
            {
                this.duration = -1L;
            }
        }
    }

    private List<Transaction> extractTransactions(final Map<String, String> parameters) {
        // For a transaction breakdown drill-down, every indexed transaction reuses the single
        // profile_name instead of reading profile_name0, profile_name1 and so on.
        final boolean singleProfile = "transaction_bdwn".equals(parameters.get("drill_from"));

        final List<Transaction> list = new ArrayList<Transaction>();
        int index = 0;
        String transactionName = parameters.get("trans_name");
        String profileName = parameters.get("profile_name");
        if (transactionName != null && profileName != null) {
            // The unindexed pair is added first, and only when both its name and its profile are
            // present.
            list.add(new Transaction(transactionName, profileName));
        }
        while (true) {
            transactionName = parameters.get(new StringBuffer().append("trans_name").append(String.valueOf(index)).toString());
            // In single-profile mode, profileName keeps the unindexed value, so a missing
            // profile_name ends the loop on its first pass.
            profileName = singleProfile ? profileName : parameters.get(new StringBuffer().append("profile_name").append(String.valueOf(index)).toString());
            // Reading stops at the first index lacking either value, so trans_name0 and
            // trans_name2 without trans_name1 yields only index 0.
            if ((transactionName == null) || (profileName == null)) {
                break;
            }
            list.add(new Transaction(transactionName, profileName));
            index++;
        }
        return list;
    }

    private List<String> extractFragments(final Map<String, String> parameters) {
        final String drillFrom = parameters.get("drill_from");
        // Global statistics drill-downs drop the query part and match it with a wildcard instead
        final boolean appendQuery = !"rum_global_statistics".equals(drillFrom);

        final List<String> list = new ArrayList<String>();
        int index = 0;
        // The unindexed page_url comes first, then page_url0, page_url1 and so on until one is
        // absent.
        String pageURL = parameters.get("page_url");
        String pageFragment = convertToFragment(pageURL, appendQuery);
        if (pageFragment != null) {
            list.add(pageFragment);
        }
        while (true) {
            pageURL = parameters.get(new StringBuffer().append("page_url").append(String.valueOf(index)).toString());
            pageFragment = convertToFragment(pageURL, appendQuery);
            // Only an absent key returns null here; a malformed URL throws from convertToFragment
            // instead.
            if (pageFragment == null) {
                break;
            }
            list.add(pageFragment);
            index++;
        }
        return list;
    }

    private String convertToFragment(final String pageURL, final boolean appendQuery) {
        if (null != pageURL) {
            int idx = pageURL.indexOf("://");
            if (idx >= 0) {
                String res = pageURL.substring(idx + 3);
                idx = res.indexOf("/");
                if (idx >= 0) {
                    res = res.substring(idx);
                    if (!appendQuery) {
                        idx = res.indexOf("?");
                        if (idx >= 0) {
                            res = res.substring(0, idx);
                        }
                        res = new StringBuffer().append(res).append("*").toString();
                    }
                } else {
                    res = "";
                }
                return res;
            }
            throw new IllegalArgumentException(new StringBuffer().append("Invalid URL: ").append(pageURL).toString());
        }
        return null;
    }

    public String getProbeName() {
        return this.probeName;
    }

    public String getProbeGroupName() {
    	return this.probeGroupName;
    }

    public String getHostName() {
        return this.hostName;
    }

    public List<Transaction> getTransactionList() {
        // Callers get a read-only view of the internal list.
        return Collections.unmodifiableList(this.transactions);
    }

    public List<String> getFragmentList() {
        return Collections.unmodifiableList(this.fragments);
    }

    /**
     * Each fragment is turned into a regex by FilterHelper and wrapped in parentheses, and the
     * results are joined with "|", as in "(a)|(b)". An empty fragment list gives null. Because
     * null is what gets stored, the join is simply redone on the next call.
     */
    public String getFragmentsAsRegEx() {
        if (null != this.fragments) {
            if (null == this.fragmentRegEx) {
                final StringBuffer sbExact = new StringBuffer();
                for (String aFragment : this.fragments) {
                    if (sbExact.length() > 0) {
                        sbExact.append("|");
                    }
                    sbExact.append("(");
                    sbExact.append(FilterHelper.getQuotedRegExpForGlob(aFragment));
                    sbExact.append(")");
                }
                this.fragmentRegEx = (sbExact.length() > 0 ? sbExact.toString() : null);
            }
            return this.fragmentRegEx;
        }
        return null;
    }

    @Override
    public boolean hasTimeRange() {
        return timeStart != -1L && timeEnd != -1L;
    }

    @Override
    public long getStart() {
        return timeStart;
    }

    @Override
    public long getEnd() {
        return timeEnd;
    }


    @Override
    public long getDuration() {
        // Stays -1 when neither a range nor any transaction was passed.
        return duration;
    }


    /**
     * A name and profile pair, both required to be non-null by the constructor.
     */
    public static class Transaction {
        private final String transactionName;
        private final String profileName;

        Transaction(final String transactionName, final String profileName) {
            if (null == transactionName || null == profileName) {
                throw new IllegalArgumentException(new StringBuffer().append("Invalid parameters: transactionName=").append(transactionName).append(" profileName=").append(profileName).toString());
            }
            this.transactionName = transactionName;
            this.profileName = profileName;
        }

        public String getName() {
            return this.transactionName;
        }

        public String getProfile() {
            return this.profileName;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Transaction) {
                return transactionName.equals(((Transaction) obj).transactionName) &&
                        profileName.equals(((Transaction) obj).profileName);
            }
            // Also compares equal to a TxnData whose transaction and profile names match.
            if (obj instanceof TxnData) {
                return transactionName.equals(((TxnData) obj).getTransactionName()) &&
                        profileName.equals(((TxnData) obj).getProfileName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Sums the two string hashes, so two pairs equal by name and profile get the same
            // hash.
            return transactionName.hashCode() + profileName.hashCode();
        }
    }
}
