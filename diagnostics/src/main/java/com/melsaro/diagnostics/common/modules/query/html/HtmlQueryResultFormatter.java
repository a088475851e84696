/*
 * Renders the result of a diagnostics query as an HTTP response. For most results this is an HTML
 * page, and for application contents requested with subformat=discoveryMap it is an XML diagram.
 * sendResponse is the entry point: it writes a query summary and a form to resubmit the path, then
 * picks a renderer by the result's type or, for older results, by the class of the first element
 * of the serialized collection. Most renderers build their navigation through getParentLinks,
 * which walks a node path from its GroupBy root and derives a chain of data handles. They also use
 * getLink, which stamps a handle with response parameters before turning it into an anchor. All
 * output goes to hqr.ps, which sendResponse flushes and closes before it returns.
 */
package com.melsaro.diagnostics.common.modules.query.html;

import com.melsaro.diagnostics.common.data.graph.DiagnosticsSchema;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatGroupByAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MultipleRecordSummary;
import com.melsaro.diagnostics.common.data.graph.meta.AlertEventHolder;
import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.data.graph.node.GranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.TimelessNodeData;
import com.melsaro.diagnostics.common.data.graph.query.AppContentsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.EntityContentsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.GetThresholdsQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.QueryTimeRange;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdValues;
import com.melsaro.diagnostics.common.data.query.builder.DataHandle;
import com.melsaro.diagnostics.common.data.query.builder.filter.FilterSet;
import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;
import com.melsaro.diagnostics.common.data.query.builder.handles.EnterpriseServerDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummaryDataHandle;
import com.melsaro.diagnostics.common.data.query.builder.handles.SummarySetDataHandle;
import com.melsaro.diagnostics.common.format.Formatting;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.modules.query.QueryHandler;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.MutableInteger;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.TimeFormat;
import com.melsaro.diagnostics.common.util.XSSEncoder;
import com.melsaro.diagnostics.common.util.collections.Pair;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-request state apart from its two helper fields, so all request data arrives through
 * the HttpQueryResult passed to each method.
 */
public class HtmlQueryResultFormatter {

	/**
	 * Used only by formatThresholdValue to render threshold numbers with metric-aware formatting.
	 */
	final Formatting formatting = new Formatting(ResourceManager.getResourceManager(ResourceManagerKey.class));
	/**
	 * Creates the root, group-by, granularity, delete and threshold handles from which every link
	 * and button on the page is built.
	 */
	final DataHandleFactory dataHandleFactory = new DataHandleFactory(null);

	/**
	 * Shared first-column header for the record, granularity, table and group-by panes.
	 */
	private static final String NAME_COL_HEADER = "Name";
	/**
	 * How many spaces to indent each level of path display.
	 */
	private static final int INDENT = 2;

	/**
	 * Writes the whole response for one query and returns true from each of its three exits. A
	 * QueryError or a discovery-map request ends early with its own status and content type. Every
	 * other result gets status 200 and an HTML page. That status becomes 500 if a RuntimeException
	 * or Error escapes a renderer, in which case the stack trace is written into the page in place
	 * of the remaining output.
	 */
	public boolean sendResponse(HttpQueryResult hqr) throws IOException {
		if (hqr.result instanceof QueryError) {
			QueryError qe = (QueryError) hqr.result;
			// The error's own server response code is used as both the HTTP status and the number
			// shown in the message.
			hqr.response.setStatus(qe.getServerResponseCode());
			hqr.response.setContentType("text/html; charset=UTF-8");
			hqr.ps.print("<p>Query Processing Error (");
			hqr.ps.print(qe.getServerResponseCode());
			hqr.ps.println("):<p><pre>");
			hqr.ps.println(StringHelper.buildHTMLSafeString(qe.getMessage()));
			hqr.ps.println("</pre>");
			hqr.ps.flush();
			hqr.ps.close();
			return true;
		}
		if (hqr.result instanceof AppContentsQueryResult) {
			AppContentsQueryResult acqr = (AppContentsQueryResult) hqr.result;
			// Only this subformat value switches to XML; any other or missing subformat falls
			// through to the HTML page below.
			if (StringHelper.isEqualish("discoveryMap", hqr.request.getParameter("subformat"))) {
				Set<EntityKey> contents = acqr.getAppContentsForAllServers();
				hqr.response.setStatus(200);
				hqr.response.setContentType("text/xml; charset=UTF-8");
				// Without contents there is no application for the members' links, so the diagram stays
				// empty, as the HTML form leaves out the members then.
				outputDiscoveryMap(hqr, contents.isEmpty() ? Collections.<EntityKey>emptySet() : acqr.getMembers(),
						contents.isEmpty() ? null : (AppData) contents.iterator().next().getParent().getLast(), contents);
				hqr.ps.flush();
				hqr.ps.close();
				return true;
			}
		}

		hqr.response.setStatus(200);
		hqr.response.setContentType("text/html; charset=UTF-8");

		try {
			hqr.ps.println(HtmlHelper.startHtml(hqr.request));

			QueryTimeRange timeRange = hqr.query.getQueryTimeRange();

			hqr.ps.println("<div align='right'><p><i>Query completed in " + hqr.queryTime + "ms</i></div>");

			hqr.ps.println("<h3>Query</h3>");
			hqr.ps.println("<p><b>Type</b>: " + hqr.query.getName());
			hqr.ps.print("<p><b>Time</b>: ");
			// Both ends set to Long.MAX_VALUE mark a window described only by its granularity
			// name, not by absolute times. The names first and max get fixed labels, and any other
			// name is shown as Last followed by the name.
			if (timeRange.getStartTime() == Long.MAX_VALUE && timeRange.getEndTime() == Long.MAX_VALUE) {
				String granName = StringHelper.buildHTMLSafeString(timeRange.getGranularityName());
				// The name is HTML-escaped and then attribute-encoded, and the first/max
				// comparisons below are made on this doubly encoded value.
				String granNameAfterXSSEncode = XSSEncoder.encodeForHTMLAttribute(granName);

				if ("first".equals(granNameAfterXSSEncode)) {
					hqr.ps.println("Current ('first')");
				} else if ("max".equals(granNameAfterXSSEncode)) {
					hqr.ps.println("Whole run ('max')");
				} else {
					hqr.ps.println("Last ");
					hqr.ps.println(granNameAfterXSSEncode);
				}
			} else {
				hqr.ps.println(StringHelper.buildHTMLSafeString(timeRange.getGranularityName()));
				hqr.ps.println(" window from ");
				hqr.ps.println(new Date(timeRange.getStartTime()));
				hqr.ps.println(" to ");
				hqr.ps.println(new Date(timeRange.getEndTime()));
			}
			hqr.ps.println("   ");
			// The link targets the granularities listing, where each entry leads back to the
			// group-by list for that granularity.
			hqr.ps.print(getLink(hqr, dataHandleFactory.createGranularitiesHandle(), "(change time window)"));
			hqr.ps.println("<p>");
			hqr.ps.print("<b>Path</b> (<i><a href='diagram?data=schema'>schema</a></i>):<ul>");
			// getPathHTML returns its markup wrapped in kbd, so the surrounding ul only supplies
			// the indentation block.
			hqr.ps.println(getPathHTML(hqr));
			hqr.ps.println("</ul><p>");

			createChangePathAction(hqr);

			hqr.ps.println("<h3>Query Results</h3>");
			// The AppContents result is shown in two panes: the per-server metadata first, then
			// the members. The members need both the server map built by the first pane and the
			// AppData taken from the first content key's parent path.
			if (hqr.result instanceof AppContentsQueryResult) {
				AppContentsQueryResult acqr = (AppContentsQueryResult) hqr.result;
				hqr.ps.println("<h4>AppContents</h4>");
				Set<EntityKey> contents = acqr.getAppContentsForAllServers();
				Map<String, AppContentsData> serverToAppContentsMap = outputAppContentsList(hqr, contents);
				hqr.ps.println("<h4>Members</h4>");
				// With no contents there is no AppData to read member reasons from, so the members
				// pane is left with only its heading.
				if (!contents.isEmpty()) {
					Set<EntityKey> members = acqr.getMembers();
					outputAppMembers(hqr, members, (AppData) contents.iterator().next().getParent().getLast(), serverToAppContentsMap);
				}
			} else if (hqr.result instanceof EntityContentsQueryResult) {
				outputEntityContents(hqr, (EntityContentsQueryResult) hqr.result);
			} else if (hqr.result instanceof GetThresholdsQueryResult) {
				outputThresholds(hqr, (GetThresholdsQueryResult) hqr.result);
			} else {
				// Results without a dedicated query-result type are rendered from their serialized
				// form. An AlertEventHolder is unwrapped to its event set so that it can go
				// through the collection path.
				Object data = hqr.result.getOldSerializedObject();
				if (data instanceof AlertEventHolder) {
					data = ((AlertEventHolder) data).getAlertEventSet();
				}
				if (data instanceof Collection<?>) {
					Collection<?> resultData = (Collection<?>) data;
					outputCollection(hqr, resultData);
				} else if (data instanceof Throwable) {
					hqr.ps.println("<p><b>Exception result:</b><pre>");
					((Throwable) data).printStackTrace(hqr.ps);
					hqr.ps.println("</pre>");
				} else {
					hqr.ps.println("<p><b>Do not understand result of type " + data.getClass() + "</b>");
				}
			}
			hqr.ps.println(HtmlHelper.endHtml());
		} catch (RuntimeException e) {
			hqr.ps.println("<p><b>RuntimeException result:</b><pre>");
			e.printStackTrace(hqr.ps);
			hqr.ps.println("</pre>");
			hqr.response.setStatus(500);
		} catch (Error e) {
			hqr.ps.println("<p><b>Error result:</b><pre>");
			e.printStackTrace(hqr.ps);
			hqr.ps.println("</pre>");
			hqr.response.setStatus(500);
		}
		hqr.ps.flush();
		hqr.ps.close();
		return true;
	}

	/**
	 * Emits a form that posts the edited path back to the query endpoint. The action and
	 * granularity parameters are attribute-encoded and placed ahead of response_format=html, so
	 * the reply comes back as this same HTML page.
	 */
	private void createChangePathAction(HttpQueryResult hqr) {
		hqr.ps.println("<h3>Change Path</h3>");
		hqr.ps.println("<p>");

		String formData = hqr.queryPath;
		if (formData != null) {
			formData = XSSEncoder.encodeForHTMLAttribute(formData);
		}
		String actionParameter = hqr.query.getActionParameter();
		String actionParameterAfterEncoding = null;
		if (actionParameter != null) {
			actionParameterAfterEncoding = XSSEncoder.encodeForHTMLAttribute(actionParameter);
		}
		String granularityParameter = hqr.query.getGranularityParameter();
		String granularityParameterAfterEncoding = null;
		if (granularityParameter != null) {
			granularityParameterAfterEncoding = XSSEncoder.encodeForHTMLAttribute(granularityParameter);
		}

		// The action is written into the form tag without quotes, so it relies on the encoded
		// parameters having no spaces.
		String action = "../query/?" + actionParameterAfterEncoding
				+ "&" + granularityParameterAfterEncoding + "&response_format=html&";
		hqr.ps.println("<form method='POST' action=" + action + "><textarea name='path' cols='40'" +
				" rows='2'>" + formData + "</textarea><br><input type=submit value='Send'/></form>");
	}

	/**
	 * Emits one diagram node per member, keyed by its path key. It also adds a link from the node
	 * named in the member's why_ info, for the application's UID, whenever that info starts with
	 * t: or c:. GroupBy and OnlineCacheData members are skipped. When members is empty, appData
	 * may be null, but the loop never runs then.
	 */
	private void outputDiscoveryMap(HttpQueryResult hqr, Set<EntityKey> members, AppData appData, Set<EntityKey> serverToAppContentsMap) {
		hqr.ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<!DOCTYPE diagram>\n" +
				"<diagram metadata=\"false\" xmlns:sdm=\"http://www.ilog.com/JViews/SDM/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">");
		for (EntityKey ek : members) {
			INodeData last = ek.getLast();
			if (last instanceof GroupBy) continue;
			if (last instanceof OnlineCacheData) continue;
			long pk = ek.getPathKey();
			hqr.ps.println("  <node id=\"" + pk + "\">" +
					"<property name=\"name\">" + escapeXml(getNodeDataType(last) + " " + last.getDisplayName()) + "</property>" +
					"<property name=\"describe\">" + escapeXml(last.describe()) + "</property>" +
					"<property name=\"pk\">" + pk + "</property>" +
					"</node>\n"
			);

			String why = last.getInfo("" + pk, NIIKey.why_.toString() + appData.getUID());
			String from = null;
			// For t: the prefix and one further character are dropped, so t:#42 gives 42. For c:
			// only the prefix is dropped, so c:42 gives 42. Any other why value adds no link.
			if (why != null && why.startsWith("t:")) {
				from = why.substring("t:".length() + 1);
			} else if (why != null && why.startsWith("c:")) {
				from = why.substring("c:".length());
			}

			if (from != null) {
				hqr.ps.println("  <link isLink=\"true\" from=\"" + escapeXml(from) + "\" to=\"" + pk + "\">" +
						"<property name=\"name\">" + escapeXml(why) + "</property>" +
						"</link>\n");
			}
		}
		hqr.ps.println("</diagram>");
	}

	/**
	 * Escapes the five XML special characters, so a<b becomes a&lt;b. A null input turns into the
	 * text null through String.valueOf, not an exception.
	 */
	private static String escapeXml(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Passes null through unchanged and lets the caller decide how a missing value appears.
	 */
	private static String encodeHtml(String s) {
		return s == null ? null : StringHelper.buildHTMLSafeString(s);
	}

	/**
	 * Returns the node's query path key, with a ProbeArcData's direction string put in front of
	 * it.
	 */
	private static String getNodeDataType(INodeData last) {
		if (last instanceof ProbeArcData) {
			return ((ProbeArcData) last).getDirectionString() + last.getQueryPathKey();
		}
		return last.getQueryPathKey();
	}

	/**
	 * Outputs a collection of results, dispatching on the type of its first element.
	 *
	 * @param hqr  the HTTP query result
	 * @param resultData  the list of objects in the query result
	 */
	private void outputCollection(HttpQueryResult hqr, Collection<?> resultData) {
		if (resultData.size() > 0) {
			Iterator<?> it = resultData.iterator();
			Object firstData = it.next();
			if (firstData instanceof FlatGroupByAggregateRecord) {
				outputGroupByList(hqr, (Collection<FlatGroupByAggregateRecord>) resultData);
			} else if (firstData instanceof MultipleRecordSummary) {
				outputTable(hqr, (Collection<MultipleRecordSummary>) resultData);
			} else if (firstData instanceof GranularityData) {
				outputGranularities(hqr, (Collection<GranularityData>) resultData);
			} else if (firstData instanceof IRecord) {
				outputRecord(hqr, (Collection<IRecord>) resultData);
			} else if (firstData instanceof EntityKey) {
				outputEntityKeys(hqr, (Collection<EntityKey>) resultData);
			} else {
				hqr.ps.println("Resulted in a collection of " + resultData.size() + " results of type " + firstData.getClass());
			}
		} else {
			hqr.ps.println("<p><b>No results (empty set)</b>");
		}
	}

	/**
	 * Writes one row per AppContents key, showing its server link, last-modified time, sync info
	 * and discovery times. It returns the AppContentsData keyed by distributed source for
	 * outputAppMembers. If two keys share a source, the later one replaces the earlier in the map.
	 */
	private Map<String, AppContentsData> outputAppContentsList(HttpQueryResult hqr, Collection<? extends EntityKey> resultData) {
		Map<String, AppContentsData> serverToAppContentsMap = new HashMap<String, AppContentsData>();
		hqr.ps.println(HtmlHelper.startTablePane("AppContents Metadata", new String[]{"Server", "Last Modified", "Details"}));
		for (EntityKey ek : resultData) {
			// Called with a null path only to obtain the instance handle of the key's last
			// element, which becomes the server link.
			Pair<SummaryDataHandle, SummaryDataHandle> hands = getParentLinks(ek.getNodeDataPath(), hqr, null, 0, new MutableInteger(0), true);
			SummaryDataHandle instance = hands.right;
			AppContentsData appContentsData = (AppContentsData) ek.getLast();
			Map<String, String> syncfields = appContentsData.getInfoKeysStartingWith(NIIKey.sync_.toString());
			StringBuilder syncList = new StringBuilder();
			for (Map.Entry<String, String> syncEntry : syncfields.entrySet()) {
				syncList.append(" <b>").append(encodeHtml(syncEntry.getKey())).append(":</b> ");
				String syncValue = syncEntry.getValue();
				// Each sync value holds key/value pairs separated by the DEL character (\177).
				// With parts a, b, c the loop writes a (b), c (), so an odd count leaves the last
				// key with an empty value.
				String[] syncParts = syncValue.split("\177");
				for (int i = 0; i < syncParts.length;) {
					String key = syncParts[i++];
					String value = (i == syncParts.length) ? "" : syncParts[i++];
					syncList.append(encodeHtml(key)).append(" (").append(encodeHtml(value)).append(')');
					if (i < syncParts.length) {
						syncList.append(", ");
					}
				}
				syncList.append("<br>");
			}
			syncList.append("<br>");
			syncList.append("<b>Last Discovery: Complete</b>: ").append(getStatusDateTime(appContentsData.lastFullDiscoveryStartedTime)).append(" -&gt; ");
			syncList.append(getStatusDateTime(appContentsData.lastFullDiscoveryFinishedTime)).append("&nbsp;&nbsp;&nbsp;&nbsp;");
			syncList.append("<b>Partial</b>: ").append(getStatusDateTime(appContentsData.lastPartialDiscoveryStartedTime)).append(" -&gt; ");
			syncList.append(getStatusDateTime(appContentsData.lastPartialDiscoveryFinishedTime)).append("<br>");
			hqr.ps.println(HtmlHelper.addRow(new String[]{
					getLink(hqr, instance, appContentsData.getDistributedSource()),
					appContentsData.getLastModified(ek.getPathKey()).toString(),
					syncList.toString(),}));

			serverToAppContentsMap.put(appContentsData.getDistributedSource(), appContentsData);
		}
		hqr.ps.println(HtmlHelper.endTablePane());
		return serverToAppContentsMap;
	}

	/**
	 * Zero means the discovery has not run. Other times use the default locale's short date and
	 * time style.
	 */
	private String getStatusDateTime(long time) {
		if (time == 0) return "(never)";
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return dateFormat.format(new Date(time));
	}


	/**
	 * Writes one row per member of the application. Add-Type and Discovered? come from that
	 * server's AppContentsData, and show n/a when the member's server has none. A member that is
	 * not a DistributedNodeData is looked up under the empty server name. The returned set holds
	 * server#pk for every member written.
	 */
	private Set<String> outputAppMembers(HttpQueryResult hqr, Collection<? extends EntityKey> resultData, AppData application, Map<String, AppContentsData> serverToAppContentsMap) {
		Set<String> processedItems = new HashSet<String>();
		String[] headers = new String[]{"Server", "PathKey", "NodeData", "Add-Type", "Why", "Discovered?", "AppCSL"};
		hqr.ps.println(HtmlHelper.startTablePane("Last Discovery", headers));
		for (EntityKey ek : resultData) {
			StringBuilder path = new StringBuilder();
			// With skipCountdown set to size minus one, only the last path element is rendered,
			// indented by INDENT for every element before it. A three-element path, for example,
			// gets four nbsp before the link.
			getParentLinks(ek.getNodeDataPath(), hqr, path, ek.getNodeDataPath().size() - 1, new MutableInteger(0), true);
			INodeData last = ek.getLast();
			String server = last instanceof DistributedNodeData ? ((DistributedNodeData) last).getDistributedSource() : "";
			long pk = ek.getPathKey();
			AppContentsData appContentsData = serverToAppContentsMap.get(server);
			String addType;
			if (appContentsData == null) {
				addType = "n/a";
			} else {
				// Add-Type is stored on the AppContentsData under the unspecified path key as
				// pk_<pathKey>, and a missing entry is shown as blank.
				addType = appContentsData.getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, "pk_" + pk);
				if (addType == null) {
					addType = "";
				}
			}

			String[] values = new String[]{
					encodeHtml(server),
					"" + pk,
					path.toString(),
					encodeHtml(addType),
					encodeHtml(last.getInfo("" + pk, NIIKey.why_.toString() + application.getUID())),
					appContentsData == null ? "n/a" : "" + appContentsData.inLastDiscovery(pk),
					encodeHtml(((AbstractNodeData) last).getAppCSL(pk))
			};
			hqr.ps.println(HtmlHelper.addRow(values));

			processedItems.add(server + "#" + pk);
		}
		hqr.ps.println(HtmlHelper.endTablePane());
		return processedItems;
	}

	/**
	 * Lists each key with the full linked path. The detailed field table follows only when there
	 * is exactly one key, or when the first key is AppContentsData, and in that case every key
	 * gets one. The call to next() relies on outputCollection passing only non-empty collections.
	 */
	private void outputEntityKeys(HttpQueryResult hqr, Collection<? extends EntityKey> resultData) {
		hqr.ps.println(HtmlHelper.startTablePane("Results", new String[]{"NodeData", "Path"}));
		for (EntityKey ek : resultData) {
			StringBuilder path = new StringBuilder();
			getParentLinks(ek.getNodeDataPath(), hqr, path, 0, new MutableInteger(0), false);
			hqr.ps.println(HtmlHelper.addRow(new String[]{encodeHtml(ek.getLast().describe()), path.toString()}));
		}
		hqr.ps.println(HtmlHelper.endTablePane());

		if (resultData.size() == 1 || resultData.iterator().next().getLast() instanceof AppContentsData) {
			for (EntityKey ek : resultData) {
				detailedDescribeEntityKey(ek, hqr);
			}
		}
	}

	/**
	 * Shows every info field of the key's node, sorted by name. An AppData node first gets links
	 * to its contents page, a discovery-map diagram and the raw XML behind that diagram.
	 */
	private void detailedDescribeEntityKey(EntityKey ek, HttpQueryResult hqr) {
		hqr.ps.println("<p>");
		INodeData nd = ek.getLast();

		if (nd instanceof AppData) {
			Pair<SummaryDataHandle, SummaryDataHandle> hands = getParentLinks(ek.getNodeDataPath(), hqr, null, 0, new MutableInteger(0), false);
			SummaryDataHandle appContentsDH = hands.right;


			hqr.ps.println("Links: ");
			// The clone is made before the action is set, so both handles get app_contents
			// separately. Only the clone carries subformat=discoveryMap, which makes sendResponse
			// answer with XML rather than HTML.
			SummaryDataHandle discoveryMapDH = (SummaryDataHandle) appContentsDH.clone();
			appContentsDH.setAction("app_contents");
			discoveryMapDH.setAction("app_contents");
			setupDH(true, hqr, discoveryMapDH, "subformat=discoveryMap");
			hqr.ps.println(getLink(hqr, appContentsDH, "Show Application Contents"));
			hqr.ps.println("  ");
			String link = "<a href='" + "diagram?data=" + URLEncoder.encode(discoveryMapDH.getQuery()) + "'>Discovery Map</a>";
			hqr.ps.println(link);
			hqr.ps.println(" <a href='" + discoveryMapDH.getQuery() + "'>(source xml)</a>");
			hqr.ps.println("<p>");
		}
		// Some keys throw UnsupportedOperationException from getPathKey. They get a pathKey=null
		// link here, and their fields are read with path key 0 below.
		try {
			hqr.ps.println(HtmlHelper.startTablePane("Node Fields (<a href='Info.jsp?pathKey=" + ek.getPathKey() + "'>Change</a>)", new String[]{"Name", "Value"}));
		} catch (UnsupportedOperationException e) {
			hqr.ps.println(HtmlHelper.startTablePane("Node Fields (<a href='Info.jsp?pathKey=null'>Change</a>)", new String[]{"Name", "Value"}));
		}

		Set<String> keys;
		try {
			keys = nd.getAllKeys(ek.getPathKey());
		} catch (UnsupportedOperationException uoe) {
			keys = nd.getAllKeys(0);
		}
		ArrayList<String> keyNames = new ArrayList<String>(keys);
		Collections.sort(keyNames);
		for (String s : keyNames) {
			String value = nd.getValueForKey(s);
			hqr.ps.println(HtmlHelper.addRow(new String[]{encodeHtml(s), encodeHtml(value)}));
		}
		hqr.ps.println(HtmlHelper.endTablePane());
	}

	/**
	 * Renders the query path in two parts. The equality prefix becomes links through
	 * getParentLinks, and the remaining schema elements become plain text. One indent counter is
	 * shared by both, so with a prefix of 2 the prefix lines get 0 and 2 spaces and the trailing
	 * elements continue at 4, 6 and so on. The schema path must be at least as long as the prefix,
	 * or subList throws.
	 */
	private String getPathHTML(HttpQueryResult hqr) {
		List<INodeData> equalityPrefix = hqr.getEqualityPathPrefix();
		MutableInteger indent = new MutableInteger(0);
		StringBuilder sb = new StringBuilder();
		if (!equalityPrefix.isEmpty()) {
			getParentLinks(equalityPrefix, hqr, sb, 0, indent, false);
		}

		List<IQueryPathElement> schemaPath = hqr.getSchemaPath();

		List<IQueryPathElement> trailing = schemaPath.subList(equalityPrefix.size(), schemaPath.size());

		for (IQueryPathElement qpe : trailing) {
			StringBuffer subpath = new StringBuffer();
			qpe.buildQueryPath(subpath);
			sb.append("<br>");
			sb.append(spaces(indent.intValue()));
			sb.append(encodeHtml(subpath.toString()));
			indent.set(indent.intValue() + INDENT);
		}
		return "<kbd>" + sb.toString() + "</kbd>";
	}

	/**
	 * Sorts a copy of the records by their data's name before writing them, so the caller's
	 * collection is left in its order.
	 */
	private void outputRecord(HttpQueryResult hqr, Collection<IRecord> resultData) {
		hqr.ps.println(HtmlHelper.startTablePane("Results", new String[]{NAME_COL_HEADER, "Record", "Key"}));
		ArrayList<IRecord> set = new ArrayList<IRecord>(resultData);
		Collections.sort(set, new Comparator<IRecord>() {
			public int compare(IRecord o1, IRecord o2) {
				return o1.getData().getName().compareTo(o2.getData().getName());
			}

		});
		for (IRecord record : set) {
			hqr.ps.println(HtmlHelper.addRow(new String[]{encodeHtml(record.getData().toString()), encodeHtml(describeRecord(record)), encodeHtml(record.getData().describe())}));
		}
		hqr.ps.println(HtmlHelper.endTablePane());
	}

	private String describeRecord(IRecord record) {
		return record.toString();
	}

	/**
	 * Each granularity name links to the group-by list for that granularity, next to its trend
	 * resolution as a duration.
	 */
	private void outputGranularities(HttpQueryResult hqr, Collection<GranularityData> resultData) {
		hqr.ps.println(HtmlHelper.startTablePane("Available Granularities", new String[]{NAME_COL_HEADER, "Trend Resolution (time between data points)"}));
		for (GranularityData granularityData : resultData) {
			EnterpriseServerDataHandle dh = dataHandleFactory.createGetGroupBysDataHandle(null, granularityData);
			hqr.ps.println(HtmlHelper.addRow(new String[]{
					getLink(hqr, dh, granularityData.getName()),
					TimeFormat.formatDuration(granularityData.getTrendResolution())
			}));
		}
		hqr.ps.println(HtmlHelper.endTablePane());
	}

	/**
	 * Writes one row per summary. The columns are four fixed ones followed by the union of
	 * displayable metrics, and for one summary a detailed field table comes after the pane. Each
	 * row must add exactly the same number of cells as there are headers, in the same order, which
	 * getNavLinks and the metric loop together keep.
	 */
	private void outputTable(HttpQueryResult hqr, Collection<MultipleRecordSummary> resultData) {
		Set<Metric> metricSet = getAllMetrics(resultData);
		if (metricSet == null) {
			return;
		}
		ArrayList<String> metricNames = new ArrayList<String>();
		metricNames.add(NAME_COL_HEADER);
		metricNames.add("SubPath");
		metricNames.add("Possible Children");
		metricNames.add("Children");
		for (Metric metric : metricSet) {
			metricNames.add(describeMetric(metric));
		}
		hqr.ps.println(HtmlHelper.startTablePane(resultData.size() + " Results", metricNames.toArray(new String[metricNames.size()])));
		ArrayList<String> values = new ArrayList<String>();
		NumberFormat nf = NumberFormat.getNumberInstance();

		for (MultipleRecordSummary mrs : resultData) {
			// The list is reused across rows and cleared here, and toArray gives addRow a separate
			// array for each row.
			values.clear();
			values.add(encodeHtml(getMRSName(mrs)));
			getNavLinks(mrs, hqr, values);

			for (Metric metric : metricSet) {
				Number n;
				try {
					n = mrs.getValueForMetric(metric);
				} catch (IllegalArgumentException e) {
					n = Double.NaN;
				}
				if (Double.isNaN(n.doubleValue())) {
					values.add("");
				} else {
					values.add(nf.format(n));
				}
			}
			hqr.ps.println(HtmlHelper.addRow(values.toArray(new String[values.size()])));
		}
		hqr.ps.println(HtmlHelper.endTablePane());
		if (resultData.size() == 1) {
			EntityKey ek = resultData.iterator().next().getUniqueKey();
			detailedDescribeEntityKey(ek, hqr);
		}
	}

	/**
	 * Appends " on <source>" for distributed data, so summaries of the same name from different
	 * servers can be told apart.
	 */
	private String getMRSName(MultipleRecordSummary mrs) {
		INodeData data = mrs.getData();
		String ret = mrs.getName();
		if (data instanceof DistributedNodeData) {
			ret += " on " + ((DistributedNodeData) data).getDistributedSource();
		}

		return ret;
	}

	/**
	 * Adds three cells in header order: the linked sub-path, the drill-down menu of possible child
	 * types, and the names of the child types in the summary's mask. The path skips as many
	 * elements as the query's equality prefix holds, so only the part beyond what the query fixed
	 * is shown.
	 */
	private void getNavLinks(MultipleRecordSummary mrs, HttpQueryResult hqr, ArrayList<String> values) {
		ArrayList<INodeData> nodePath = mrs.getUniqueKey().getNodeDataPath();
		StringBuilder path = new StringBuilder();

		// The left handle is the filtered summary for the last element, and it is the base the
		// drill-down links derive from.
		SummaryDataHandle baseDH = getParentLinks(nodePath, hqr, path, hqr.getEqualityPathPrefix().size(), new MutableInteger(0), false).left;
		values.add(path.toString());

		Set<? extends INodeData> children = DiagnosticsSchema.getPossibleChildDatas(nodePath);
		//noinspection SuspiciousMethodCalls
		values.add(buildDrillDownMenu(hqr, baseDH, new ArrayList<INodeData>(children), nodePath));
		long childTypes = mrs.getChildTypes();
		String[] types = INodeData.Helper.getDataTypeNamesInNodeMask(childTypes);
		values.add(Arrays.asList(types).toString());
	}

	/**
	 * Builds a three-line header cell from category, name and type key, separated by br tags.
	 */
	private String describeMetric(Metric metric) {
		return metric.getNameCategory() + "<br>" + metric.getName() + "<br>" + metric.getType().getKey();
	}

	/**
	 * Collects the metrics that QueryHandler.shouldDisplay accepts, across all summaries. Each
	 * summary's metrics are sorted before being added, and a metric already seen keeps its first
	 * position.
	 */
	private Set<Metric> getAllMetrics(Collection<MultipleRecordSummary> resultData) {
		// Use a linked set to ensure that the order of the metrics is preserved.
		Set<Metric> metricSet = new LinkedHashSet<Metric>();
		for (MultipleRecordSummary mrs : resultData) {
			ArrayList<Metric> set = new ArrayList<Metric>(mrs.getMetrics());
			Collections.sort(set);
			for (Metric metric : set) {
				if (QueryHandler.shouldDisplay(mrs.getData(), metric)) {
					metricSet.add(metric);
				}
			}
		}
		return metricSet;
	}

	/**
	 * Returns count non-breaking spaces, or an empty string when count is zero or negative.
	 */
	private String spaces(int count) {
		String nbsp = "&nbsp;";
		StringBuilder sb = new StringBuilder(nbsp.length() * count);
		for (int i = 0; i < count; i++) {
			sb.append(nbsp);
		}
		return sb.toString();
	}

	/**
	 * Walks a node path whose first element must be a GroupBy and derives a data handle for each
	 * level. The root handle comes from the GroupBy and the granularity. Each later element gets a
	 * drill-down set for its type, an instance handle for that exact node, and a filtered summary
	 * that becomes the base for the next level. The returned pair holds that last base (left) and
	 * the last instance (right). Right is null when the path has one element, and both are null
	 * for an empty path.
	 */
	private Pair<SummaryDataHandle, SummaryDataHandle> getParentLinks(List<INodeData> nodePath, HttpQueryResult hqr, StringBuilder path, int skipCountdown
			, MutableInteger indent, boolean useDisplayName) {
		SummaryDataHandle baseDH = null;
		SummaryDataHandle instance = null;
		for (INodeData nodeData : nodePath) {
			if (baseDH == null) {
				baseDH = dataHandleFactory.createRootDataHandle((GroupBy) nodeData, hqr.granularity);
				EnterpriseServerDataHandle dh = dataHandleFactory.createGetGroupBysDataHandle(null, hqr.granularity);
				// Rendering happens only when a path builder is given and the countdown has
				// reached zero. Skipped elements still advance the handles and the shared indent,
				// so later lines keep their depth.
				if (skipCountdown <= 0 && path != null) {
					path.append(spaces(indent.intValue()));
					// The root's key links to the list of all group-bys, and its qualifiers link
					// to the group-by list for this group-by.
					path.append(getLink(hqr, dh, '/' + nodeData.getQueryPathKey()));
					path.append("&nbsp;");
				}
				dh = dataHandleFactory.createGetGroupBysDataHandle((GroupBy) nodeData, hqr.granularity);

				if (skipCountdown <= 0 && path != null) {
					path.append(getLink(hqr, dh, FilterSet.createFilterSet(nodeData).getQualifers()));
				}
			} else {
				DataHandleFactory.DataHandleType dataHandleType = DataHandleFactory.DataHandleType.getCachedHandleType(nodeData.getQueryPathKey());
				SummarySetDataHandle matchingChildren = baseDH.deriveDrillDownDataHandle(dataHandleType);


				if (skipCountdown <= 0 && path != null) {
					path.append("<br>");
					path.append(spaces(indent.intValue()));
					path.append(getLink(hqr, matchingChildren, '/' + nodeData.getQueryPathKey()));
				}

				// The instance handle carries the node itself and may have its action changed by
				// type. The base handle is derived again without the node, so the next level
				// drills down from a plain filtered summary.
				instance = matchingChildren.deriveSummaryDataHandle(FilterSet.createFilterSet(nodeData), nodeData);
				changeActionForType(nodeData, instance);
				baseDH = matchingChildren.deriveSummaryDataHandle(FilterSet.createFilterSet(nodeData));
				if (skipCountdown <= 0 && path != null) {
					path.append("&nbsp;");
					if (useDisplayName) {
						path.append(getLink(hqr, instance, '{' + nodeData.getDisplayName() + '}'));
					} else {
						path.append(getLink(hqr, instance, FilterSet.createFilterSet(nodeData).getQualifers()));
					}
				}
			}
			// The countdown and indent advance once per element, so the caller's MutableInteger
			// ends increased by INDENT times the path length.
			--skipCountdown;
			indent.set(indent.intValue() + INDENT);
		}
		return new Pair<SummaryDataHandle, SummaryDataHandle>(baseDH, instance);
	}

	/**
	 * Lists each group-by, sorted by default display name, with its drill-down menu and buttons to
	 * delete it or view its thresholds. The heading names all databases only when the query path
	 * is null, / or /groupby.
	 */
	private void outputGroupByList(HttpQueryResult hqr, Collection<FlatGroupByAggregateRecord> resultData) {
		String header;
		if (hqr.queryPath == null || hqr.queryPath.equals("/") || hqr.queryPath.equals("/groupby")) {
			header = "All Known Databases (aka 'GroupBy')";
		} else {
			header = "Query Results";
		}
		hqr.ps.println(HtmlHelper.startTablePane(header, new String[]{NAME_COL_HEADER, "Mode", "Children", "Actions"}));
		ArrayList<FlatGroupByAggregateRecord> sorted = new ArrayList<FlatGroupByAggregateRecord>(resultData);
		Collections.sort(sorted, new Comparator<FlatGroupByAggregateRecord>() {
			public int compare(FlatGroupByAggregateRecord o1, FlatGroupByAggregateRecord o2) {
				return ((GroupBy) o1.getData()).getDefaultDisplayName().compareTo(((GroupBy) o2.getData()).getDefaultDisplayName());
			}

		});
		for (FlatGroupByAggregateRecord o : sorted) {
			GroupBy groupByData = (GroupBy) o.getData();
			SummaryDataHandle root = dataHandleFactory.createRootDataHandle(groupByData, hqr.granularity);
			List<GroupBy> nodeList = Collections.singletonList(groupByData);
			Set<? extends INodeData> children = DiagnosticsSchema.getPossibleChildDatas(nodeList);
			//noinspection SuspiciousMethodCalls
			String menu = buildDrillDownMenu(hqr, root, new ArrayList<INodeData>(children), nodeList);
			hqr.ps.println(HtmlHelper.addRow(new String[]{
					encodeHtml(groupByData.getDisplayName()),
					encodeHtml(groupByData.getDescription()),
					menu,
					getButton(dataHandleFactory.createDeleteGroupByHandle(groupByData), "Delete"),
					getButton(dataHandleFactory.createGetThresholdsHandle(groupByData),
							"&response_format=html",
							"View Thresholds")
			}));
		}
		hqr.ps.println(HtmlHelper.endTablePane());
	}

	/**
	 * Builds links separated by | to drill from a handle into each possible child type. A type
	 * with no cached handle type is shown as text with a note in place of a link.
	 */
	private String buildDrillDownMenu(HttpQueryResult hqr, SummaryDataHandle from, List<INodeData> types, List<? extends INodeData> nodePath) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < types.size(); i++) {
			if (i != 0) {
				sb.append(" | ");
			}
			INodeData nd = types.get(i);
			DataHandleFactory.DataHandleType dht = DataHandleFactory.DataHandleType.getCachedHandleType(nd.getQueryPathKey());
			if (dht == null) {
				sb.append(encodeHtml(nd.describe()));
				sb.append(" (no DataHandleFactory reference)");
			} else {
				// AppContentsData is rebuilt from the first path element's GroupBy name and the
				// last element's AppData UID, so this branch needs a path that starts with a
				// GroupBy and ends with an AppData.
				if (nd instanceof AppContentsData) {
					nd = new AppContentsData(((GroupBy) nodePath.get(0)).getName(),
							((AppData) nodePath.get(nodePath.size() - 1)).getUID(), null);

				}
				SummarySetDataHandle summarySetDataHandle = from.deriveDrillDownDataHandle(dht, FilterSet.createFilterSet(nd));
				changeActionForType(nd, summarySetDataHandle);
				sb.append(getLink(hqr, summarySetDataHandle, nd.describe()));
			}
		}
		return sb.toString();
	}

	/**
	 * MetricData handles switch to the flatrecords action and TimelessNodeData handles to
	 * nodedata. Any other type keeps the action the handle already had.
	 */
	private void changeActionForType(INodeData nd, EnterpriseServerDataHandle<?> summarySetDataHandle) {
		if (nd instanceof MetricData) {
			summarySetDataHandle.setAction("flatrecords");
		} else if (nd instanceof TimelessNodeData) {
			summarySetDataHandle.setAction("nodedata");
		}
	}

	private <T extends EnterpriseServerDataHandle<?>> T setupDH(HttpQueryResult hqr, T edh) {
		return setupDH(true, hqr, edh, null);
	}

	/**
	 * Replaces the handle's extra parameters with response_format=html, plus useCommander when a
	 * forward URL is set, plus the caller's extra parameters. It does not append to earlier ones,
	 * so a later call overwrites what an earlier one set.
	 */
	private <T extends EnterpriseServerDataHandle<?>> T setupDH(boolean html, HttpQueryResult hqr, T edh, String extraExtraParams) {
		String extraParams = "response_format=html";
		if (hqr.info.urlForward != null) {
			extraParams += "&useCommander=" + hqr.info.urlForward;
		}
		if (extraExtraParams != null) {
			extraParams += "&" + extraExtraParams;
		}
		edh.setExtraParams(extraParams);
		return edh;
	}

	/**
	 * Mutates the handle through setupDH before reading its query, so the link always asks for an
	 * HTML reply. The href is prefixed with .. and the link text is HTML-encoded.
	 */
	private String getLink(HttpQueryResult hqr, EnterpriseServerDataHandle<?> gdh, String text) {
		setupDH(hqr, gdh);
		return "<a href='.." + gdh.getQuery() + "'>" + encodeHtml(text) + "</a>";
	}

	/**
	 * Unlike getLink, this leaves the handle's extra parameters alone and appends extraParams
	 * directly to the query, so callers pass them starting with &. The text is not encoded.
	 */
	private String getButton(DataHandle<?> gdh, String extraParams, String text) {
		return "<form method='POST' action='.." + gdh.getQuery() + extraParams + "'><input type=submit value='" + text + "'/></form>";
	}

	private String getButton(DataHandle<?> gdh, String text) {
		return getButton(gdh, "", text);
	}

	/**
	 * Writes one pane per entity, titled with its name and status. The rows are sorted by index
	 * name and then by the numeric node data type, and each mask is shown as a comma-separated
	 * list of type names.
	 */
	private void outputEntityContents(HttpQueryResult hqr, EntityContentsQueryResult entityContentsQueryResult) {
		List<EntityKey> entityKeys = entityContentsQueryResult.getEntityKeys();
		for (EntityKey entityKey : entityKeys) {
			byte entityStatus = entityContentsQueryResult.getStatus(entityKey);
			hqr.ps.println(HtmlHelper.startTablePane("Entity Contents for: " + encodeHtml(entityKey.getLast().getName()) + " (status: " + IStatusRecord.Helper.getStatusText(entityStatus) + ")", new String[]{"Count", "Total Count", "Status", "Index Name", "Type", "Relation?"}));
			Collection<EntityContentsQueryResult.EntityContentsInfo> entityContentsInfos = entityContentsQueryResult.getInfo(entityKey);
			List<EntityContentsQueryResult.EntityContentsInfo> sortedEntityContentsInfos = new ArrayList<EntityContentsQueryResult.EntityContentsInfo>();
			sortedEntityContentsInfos.addAll(entityContentsInfos);
			Collections.sort(sortedEntityContentsInfos, new Comparator<EntityContentsQueryResult.EntityContentsInfo>() {
				public int compare(EntityContentsQueryResult.EntityContentsInfo contents1, EntityContentsQueryResult.EntityContentsInfo contents2) {
					int result = contents1.wellKnownIndexName.compareTo(contents2.wellKnownIndexName);
					if (0 == result) {
						result = (contents1.nodeDataType < contents2.nodeDataType) ? -1 : ((contents1.nodeDataType == contents2.nodeDataType) ? 0 : 1);
					}
					return result;
				}

			});
			for (EntityContentsQueryResult.EntityContentsInfo entityContentsInfo : sortedEntityContentsInfos) {
				String[] typeNames = INodeData.Helper.getDataTypeNamesInNodeMask(entityContentsInfo.nodeDataType);
				StringBuilder typeNameList = new StringBuilder();
				for (int i = 0; i < typeNames.length; i++) {
					if (i > 0) {
						typeNameList.append(",");
					}
					typeNameList.append(typeNames[i]);
				}
				hqr.ps.println(HtmlHelper.addRow(new String[]{
						Integer.toString(entityContentsInfo.count),
						Integer.toString(entityContentsInfo.totalCount),
						IStatusRecord.Helper.getStatusText(entityContentsInfo.status),
						encodeHtml(entityContentsInfo.wellKnownIndexName), typeNameList.toString(),
						Boolean.toString(entityContentsInfo.isRelation),
				}));
			}
			hqr.ps.println(HtmlHelper.endTablePane());
		}
	}

	/**
	 * Writes one row per metric type in each entity's threshold, but the total printed at the end
	 * counts entity thresholds, not rows.
	 */
	private void outputThresholds(HttpQueryResult hqr, GetThresholdsQueryResult result) {
		hqr.ps.println(HtmlHelper.startTablePane("Results", new String[]{"Critical", "Warning", "Type", "Metric", "Entity", "Node Path"}));

		for (GetThresholdsQueryResult.EntityThreshold entityThreshold : result.entityThresholdList) {
			ArrayList<INodeData> nodePath = entityThreshold.entity.getNodeDataPath();
			// After the last element is removed, the path must end with the MetricData and have
			// the entity just before it. At least two elements must remain, or the index below
			// fails.
			nodePath.remove(nodePath.size() - 1);
			MetricData metricData = (MetricData) nodePath.get(nodePath.size() - 1);
			String metricDataDefaultDisplayName = StringHelper.capitalizeFirstLetter(metricData.getDefaultDisplayName());
			INodeData entity = nodePath.get(nodePath.size() - 2);
			String entityQueryPathKeyAndDisplayName = StringHelper.capitalizeFirstLetter(entity.getQueryPathKey()) + " [" + entity.getDisplayName() + ']';
			// Format Node Path
			StringBuilder path = new StringBuilder();
			getParentLinks(nodePath, hqr, path, 0, new MutableInteger(0), false);

			Threshold threshold = entityThreshold.threshold;
			String pathString = path.toString();
			for (Metric.Type metricType : threshold) {
				Threshold.Type threshType = threshold.getType(metricType);
				String thresholdTypeDisplayName = threshType.displayName();
				ThresholdValues values = threshold.getValues(metricType);
				Metric metric = metricData.getMetric(metricType);
				hqr.ps.println(HtmlHelper.addRow(new String[]{formatThresholdValue(values.criticalValue, metric),
						formatThresholdValue(values.warningValue, metric),
						thresholdTypeDisplayName,
						encodeHtml(metricDataDefaultDisplayName + " (" + metricType.getKey() + ')'),
						encodeHtml(entityQueryPathKeyAndDisplayName),
						pathString


				}));
			}
		}
		hqr.ps.println(HtmlHelper.endTablePane());
		hqr.ps.println("<p><b>Total number of thresholds</b>: " + result.entityThresholdList.size());
	}

	/**
	 * The sign of a set value gives the comparison: -5 shows as < followed by the formatted 5, 5
	 * shows as > 5, and 0 has no prefix. A value that ThresholdValues.isSet rejects shows as
	 * Unset.
	 */
	private String formatThresholdValue(double value, Metric metric) {
		if (ThresholdValues.isSet(value)) {
			return (value < 0.0 ? "< " : ((value > 0.0) ? "> " : ""))
					+ formatting.formatValue(Math.abs(value), metric, true, 3);
		}
		return "Unset";
	}
}
