/*
 * Tests one field of a node against a fixed string using one of several comparison rules, and can
 * also render that test as a query string, a short text or an XML field element. The field value
 * comes from a pluggable getter for a given path key. matches passes that value and valueToMatch
 * to the chosen Type's rule. The query and XML forms leave the getter out and take the field name
 * from the caller instead. Equality compares the type, the value and the getter, while hashing
 * uses only the type and the value.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class NodeDataFieldMatcher {

    private final IValueGetter valueGetter;
    public final String valueToMatch;
    public final Type matchType;
    
    /**
     * Equality and hashing below accept a null valueToMatch, as matching and query strings do.
     */
    public NodeDataFieldMatcher(IValueGetter getter, String value, Type matchType){
    	this.valueGetter = getter; this.valueToMatch=value; this.matchType = matchType;
    }
    public boolean matches(INodeData other, long pathKey){
        // The node's field value becomes s1 and valueToMatch becomes s2 in the Type rules.
        return matchType.matches(valueGetter.getValue(other,pathKey),valueToMatch);
    }
    public String getQueryString(String key) {
        // Example: contains with key "name" and value "abc" gives contains(name,'abc'), with the
        // value UTF-8 encoded through StringHelper; a null value is written as null inside the
        // quotes.
        return new StringBuilder().append(matchType.toString()).append("(").append(key).append(",'").append(valueToMatch!=null?StringHelper.encodeUtf8(valueToMatch):"null").append("')").toString();
    }

    public String toString() {
        return new StringBuilder().append(matchType).append("(").append(valueToMatch).append(")").toString();
    }

    public Type getMatchType() {
        return matchType;
    }
    public String getValueToMatch() {
        return valueToMatch;
    }

    public void writeXML(String name, HierarchicalStreamWriter writer) {
        // Produces a field element holding name, function and value children, where function is
        // the Type constant's name.
        writer.startNode("field");
        writer.startNode("name");writer.setValue(name);writer.endNode();
        writer.startNode("function");writer.setValue(matchType.toString());writer.endNode();
        writer.startNode("value");writer.setValue(valueToMatch);writer.endNode();
        writer.endNode();// field 
    }

    public enum Type {
    	equals {
            boolean matches(String s1, String s2) {
                // A null field value counts as equal to a null or empty target, so equals(null,"")
                // is true, while equals("",null) is false because "".equals(null) is false.
                return (null!=s1 && s1.equals(s2)) || (null==s1 && (null==s2 || s2.length()==0));
            }
        },
        notequals{
        	boolean matches(String s1, String s2){
        		// This is the exact negation of equals, so a null field with an empty target is
        		// not notequals.
        		return !equals.matches(s1, s2);
        	}
        },
        contains {
            boolean matches(String s1, String s2) {
            	// A null field value never satisfies contains, startswith, endswith or matches.
            	return (null!=s1 && s1.indexOf(s2)>-1);
            }
        },
		startswith {
			boolean matches(String s1, String s2) {
            	return (null!=s1 && s1.startsWith(s2));
            }
		},
		endswith {
			boolean matches(String s1, String s2) {
            	return (null!=s1 && s1.endsWith(s2));
            }
		},
		matches {
		    boolean matches(String s1, String s2) {
		        // String.matches treats s2 as a regular expression that must cover the whole of
		        // s1, so "abc" matches "a.*" but not "b".
		        return (null!=s1 && s1.matches(s2));
		    }
		},
		greaterthan {
			boolean matches(String s1, String s2) {
				if (null==s1)
					return false;
				// Both sides are parsed as signed longs, so "10" is greater than "9", unlike a
				// string comparison; a non-numeric value on either side throws
				// NumberFormatException.
				long v1 = Long.parseLong(s1);
				long v2 = Long.parseLong(s2);
				return v1>v2;
			}
		};
		abstract boolean matches (String s1, String s2);  // s2 is intended to be the matching string
    }
    
    public interface IValueGetter<T extends INodeData>{
        public String getValue(T data, long pathKey);
    }

	
    public boolean equals(Object obj) {
    	if (obj instanceof NodeDataFieldMatcher) {
    		NodeDataFieldMatcher other = (NodeDataFieldMatcher)obj;
    		if (matchType!=other.matchType) return false; // not using .equals cause same obj
    		if (!StringHelper.isEqual(valueToMatch, other.valueToMatch)) return false;
    		// This relies on the getter's own equals, so matchers built with separate getter
    		// instances are equal only if that equals says so.
    		if (!valueGetter.equals(other.valueGetter)) return false;

    		// all good.
    		return true;
    	}
    	return false;
    	
    }
    public int hashCode() {
    	// The getter is left out of the hash; this stays consistent with equals because equal
    	// matchers always share type and value.
    	return matchType.hashCode() | java.util.Objects.hashCode(valueToMatch);
    }
}
