package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.TxnType;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.INode;
import com.melsaro.diagnostics.ec.tree.MethodAggregateNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.TreeIterator;
import com.melsaro.diagnostics.ec.tree.TreeIteratorElement;
import com.melsaro.diagnostics.ec.tree.TxnAggregateNode;
import com.melsaro.diagnostics.ec.tree.TxnNode;

import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;

import org.eclipse.jetty.server.Request;

public class XMLBucketData
{
    private Aggregator aggregator;

    XMLBucketData(Aggregator aggregator)
    {
        this.aggregator = aggregator;
    }

    //supported views: global buckets, per-instance buckets
    String getBucketSetListHTML(Request request) //implied view: all bucket sets
    {
        TxnBucketSet[] bucketSets = aggregator.getTxnBucketSets();
        StringBuffer output = new StringBuffer(HtmlHelper.startHtml(request));
        //make a link for each type
        for(int index = 0; index < bucketSets.length; index++)
        {
            output.append("<a href=\"?bucketSet=");
            // The type string is URL-encoded for the link target but written raw as the link text.
            output.append(URLEncoder.encode(TxnType.getTypeString(index)));
            output.append("\">").append(TxnType.getTypeString(index));
            output.append("</a><br/>");
        }
        output.append(HtmlHelper.endHtml());
        return output.toString();
    }

    String getBucketInstanceListHTML(Request request, String bucketSet) //implied view: single bucket set
    {
        TxnBucketSet[] bucketSets = aggregator.getTxnBucketSets();
        StringBuffer output = new StringBuffer(HtmlHelper.startHtml(request));
        //find the correct bucketSet
        for(int index = 0; index < bucketSets.length; index++)
        {
            // Only a non-null set whose type string matches the requested name produces links; an
            // unknown name gives a page with no links.
            if(TxnType.getTypeString(index).equals(bucketSet) &&
               (null != bucketSets[index]))
            {
                //make a link for each bucket start time
                long[] bucketStartTimes = bucketSets[index].getBucketStartTimes();
                for(int j = 0; j < bucketStartTimes.length; j++)
                {
                    Date date = new Date(bucketStartTimes[j]);
                    output.append("<a href=\"?bucketSet=");
                    output.append(URLEncoder.encode(TxnType.getTypeString(index)));
                    output.append("&");
                    output.append("bucketTime=");
                    // The raw start time in milliseconds goes into the link, so it can be passed
                    // back unchanged as bucketTime.
                    output.append(bucketStartTimes[j]);
                    output.append("\">").append(date);
                    output.append("</a><br/>");
                }
            }
        }
        output.append(HtmlHelper.endHtml());
        return output.toString();
    }

    /**
     * Returns only the XML header when no set matches, and an empty bucketset element when the set
     * has no bucket at that start time.
     */
    String getBucketInstanceXML(String bucketSet, long bucketStartTime) //implied view:
                                                                   //single bucket instance
    {
        TxnBucketSet[] bucketSets = aggregator.getTxnBucketSets();
        StringBuffer output = new StringBuffer();
        //output header information
        output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        output.append("<?xml-stylesheet type=\"text/xsl\" href=\"bucket.xsl\"?>\n\n");
        //find the correct bucketSet
        for(int index = 0; index < bucketSets.length; index++)
        {
            if(TxnType.getTypeString(index).equals(bucketSet) &&
               (null != bucketSets[index]))
            {
                //output the bucket set
                output.append("<bucketset");
                output.append(" type=\"").append(bucketSet).append("\"");
                output.append(" duration=\"").
                       append(bucketSets[index].getBucketDuration()).append("\"");
                output.append(">");
                
                //get the actual bucket
                TxnBucket bucket = bucketSets[index].getExistingBucket(bucketStartTime);
                if(null != bucket)
                {
                    appendBucketXML(output, bucket);
                }
                output.append("</bucketset>");
            }
        }
        return output.toString();
    }

    //outputs an XML representation of a bucket
    private void appendBucketXML(final StringBuffer output, TxnBucket bucket)
    {
        output.append("<bucket");
        output.append(" time=\"").append(new Date(bucket.getStartTime().time)).append("\"");
        output.append(">");

        //write each txn
        bucket.forEachValue
        (
            new Bucket.IBucketProcedure()
            {
                public void processData(Bucket bucket, Object value)
                {
                    TxnNode txn = (TxnNode)value;
                    appendTxnXML(output, txn);
                }
            }
        );

        //all done!
        output.append("</bucket>");
    }

    //outputs an XML representation of a txn tree
    private void appendTxnXML(StringBuffer output, TxnNode txn)
    {
        //iterate through all nodes in the tree
        TreeIterator iterator = new TreeIterator(txn);
        LinkedList endTagStack = new LinkedList();
        ProbeNode probeNode = null;
        while(iterator.hasNext())
        {
            //first, close off any open tags we're done with
            TreeIteratorElement element = iterator.nextNode();
            INode node = element.node;
            // A probe node is remembered so the method nodes that follow it can resolve their
            // names through that probe's own symbol and method tables.
            if(node instanceof ProbeNode)
            {
                probeNode = (ProbeNode)node;
            }
            // The stack holds one end tag per open ancestor, so popping until its size equals the
            // new node's depth closes every element that is not an ancestor of this node before
            // the node is opened.
            while(endTagStack.size() > element.getDepth())
            {
                output.append(endTagStack.removeLast());
            }
            // ... then append the node
            endTagStack.add(appendNodeXML(output, node, probeNode));
        }
        //fulfill all the remaining end tags
        while(endTagStack.size() > 0)
        {
            output.append(endTagStack.removeLast());
        }
    }

    //outputs a node and returns the expected end tag string
    private String appendNodeXML(StringBuffer output, INode node, ProbeNode probeNode)
    {
        // An unrecognised node type writes nothing and returns an empty end tag, which the caller
        // still pushes and later appends harmlessly.
        String ret = "";
        if(node instanceof TxnNode)
        {
            //cast to the correct node, lookup the data, and output
            TxnAggregateNode txnNode = (TxnAggregateNode)node;
            TxnInfoTable.TxnData txnData =
                (TxnInfoTable.TxnData)
                (aggregator.getTxnInfoTable().getData(txnNode.getTxnId()));
            output.append("<transaction");
            if(null != txnData)
            {
                output.append(" name=\"").append(normalize(aggregator.getSymbolTable().getString(txnData.txnNameId))).append("\"");
            }
            else
            {
                output.append(" name=\"Real User\"");
            }
            output.append(">\n");
            ret = "</transaction>";
        }
        else if(node instanceof ProbeNode)
        {
            output.append("<probe");
            output.append(" name=\"").append(normalize(probeNode.getProbeInfo().getProbeName())).append("\">\n");
            ret = "</probe>";
        }
        else if(node instanceof MethodAggregateNode)
        {
            //cast to the correct node, lookup the data, and output
            ProbeInfo probeInfo = probeNode.getProbeInfo();
            IStringSymbolTable probeSymbolTable = probeInfo.symbolTable;
            MethodAggregateNode methodNode = (MethodAggregateNode)node;
            MethodInfoTable.MethodData methodData =
                (MethodInfoTable.MethodData)
                (probeNode.getProbeInfo().methodInfoTable.getData(methodNode.getMethodId()));
            output.append("<method");
            output.append(" class=\"").append(normalize(probeSymbolTable.getString(methodData.classNameId))).append("\"");
            output.append(" name=\"").append(normalize(probeSymbolTable.getString(methodData.methodNameId))).append("\"");
            output.append(" layer=\"").append(normalize(probeSymbolTable.getString(methodData.layerNameId))).append("\"");
            // An argument id of -1 means the method has no argument, so the attribute is left out.
            if(-1 != methodData.argumentId)
            {
                output.append(" argument=\"").append(normalize(probeSymbolTable.getString(methodData.argumentId))).append("\"");
            }
            output.append(" count=\"").append(methodNode.latency.count()).append("\"");
            // Latency sums are divided by 1000 using integer division, so for example a sum of
            // 2500 is written as 2 and the remainder is dropped.
            output.append(" latency=\"").append(methodNode.latency.sum() / 1000).append("\"");
            output.append(" exclusivelatency=\"").append(methodNode.exclusiveLatency.sum() / 1000).append("\"");
            output.append(">\n");
            ret = "</method>";
        }
        return ret;
    }

    /**
     * Returns a normalized text that can be used to serialize the specified string.
     * Characters that delimit the XML markup are replaced with their equivalent character
     * references:
     * <p>
     * <ul>
     * <li><tt>'&lt;'</tt> is replaced with <tt>"&amp;lt;"</tt>.</li>
     *
     * <li><tt>'&gt;'</tt> is replaced with <tt>"&amp;gt;"</tt>.</li>
     *
     * <li><tt>'&amp;'</tt> is replaced with <tt>"&amp;amp;"</tt>.</li>
     *
     * <li><tt>'"'</tt> is replaced with <tt>"&amp;quot;"</tt>.</li>
     *
     * <li><tt>0x0A</tt> and <tt>0x0D</tt> are replaced with
     * <tt>"&#<i>xx</i>;"</tt>.</li>
     * </ul>
     *
     * @param s The string to normalize or <code>null</code>.
     */
    private String normalize (String s)
    {
        boolean canonical = true;
        StringBuffer out = new StringBuffer();
        // A null input gives length zero, so null normalizes to an empty string.
        int len = (s != null) ? s.length() : 0;

        for (int i = 0; i < len; i++)
        {
            char ch = s.charAt (i);

            switch (ch)
            {
                case '<':
                {
                    out.append ("&lt;");
                    break;
                }
                case '>':
                {
                    out.append ("&gt;");
                    break;
                }
                case '&':
                {
                    out.append ("&amp;");
                    break;
                }
                case '"':
                {
                    out.append ("&quot;");
                    break;
                }
                case 0x0A:
                case 0x0D:
                {
                    // canonical is always true, so line breaks are always written as character
                    // references, for example a newline becomes "&#10;" and a carriage return
                    // becomes "&#13;".
                    if (canonical)
                    {
                        out.append ("&#");
                        out.append (Integer.toString (ch));
                        out.append (';');
                        break;
                    }
                    // else, default append char
                }
                default:
                {
                    out.append (ch);
                }
            }
        }

        return (out.toString());
    }

}
