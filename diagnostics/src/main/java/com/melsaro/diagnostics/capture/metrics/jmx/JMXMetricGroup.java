/*
 * Reads numeric values from a fixed set of JMX MBeans into slots of a caller's double array.
 * setAttributes must run before collect: it sets the slot offset, then validate filters the
 * requested names against every MBean. It keeps readable numeric attributes and operation calls
 * written as "name(arg, ...)", caches a CachedOperation for each kept call, and maps each kept
 * name to its list position plus the offset. collect then reads the attributes and invokes the
 * cached operations on each MBean in turn, summing the values per slot across MBeans.
 */
package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.opal.capture.JavaProbe;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX metric group
 * Collects a set of metric values from one or more JMX managed beans.
 */
public class JMXMetricGroup implements IMetricGroup
{
    /* The logger */
    private static final Logger logger = JavaProbe.getLogFactory().getLog(
            "com.melsaro.diagnostics.capture.metrics.jmx");

    /* The attribute types that we support */
    final static Set NUMERIC_TYPES = new HashSet(12);

    /* The name of this group */
    private final String groupName;

    /* The MBeanServer that hosts the MBeans */
    private MBeanServer mbeanServer;

    /* The names of the MBeans that have values for these metrics */
    private ObjectName[] mbeanNames;

    /* Maps the name of each attribute to its position in the collect array */
    private Map attributeNamesMap;

    /* The names of the attributes */
    private String[] attributes;

    /* List of Operations that are cached */
    private Map attributeOperationsMap;

    /* Offset in collect array, applied to this group. defaults to zero */
    private int offset = 0;

    /*
     * Static Member Variables
     */
    private static Class byteClass;

    private static Class doubleClass;

    private static Class floatClass;

    private static Class integerClass;

    private static Class longClass;

    private static Class shortClass;

    /**
     * Each wrapper Class is loaded once through classForName and only its name is stored. A class
     * that cannot be loaded surfaces as NoClassDefFoundError while this class initializes.
     */
    static
    {
        NUMERIC_TYPES.add(((byteClass != null) ? byteClass
                : (byteClass = classForName("java.lang.Byte"))).getName());
        NUMERIC_TYPES
                .add(((doubleClass != null) ? doubleClass
                        : (doubleClass = classForName("java.lang.Double")))
                                .getName());
        NUMERIC_TYPES.add(((floatClass != null) ? floatClass
                : (floatClass = classForName("java.lang.Float"))).getName());
        NUMERIC_TYPES
                .add(((integerClass != null) ? integerClass
                        : (integerClass = classForName("java.lang.Integer")))
                                .getName());
        NUMERIC_TYPES.add(((longClass != null) ? longClass
                : (longClass = classForName("java.lang.Long"))).getName());
        NUMERIC_TYPES.add(((shortClass != null) ? shortClass
                : (shortClass = classForName("java.lang.Short"))).getName());
        // Primitive type names cannot come from Class.forName, so they are added as literals.
        NUMERIC_TYPES.add("byte");
        NUMERIC_TYPES.add("double");
        NUMERIC_TYPES.add("float");
        NUMERIC_TYPES.add("int");
        NUMERIC_TYPES.add("long");
        NUMERIC_TYPES.add("short");
    }

    public String getName()
    {
        return groupName;
    }

    /**
     * Stores the offset first because validate reads it when numbering the slots. The given list
     * is edited in place, with rejected names removed. The returned array holds the survivors in
     * list order, so the array passed to collect must be at least offset plus that count long.
     */
    public String[] setAttributes(final List attributes, int offset)
    {
        this.offset = offset;
        validate(attributes);

        return this.attributes;
    }

    /**
     * Returns the array built by the last validate, or null before setAttributes has run.
     */
    public String[] getAttributes()
    {
        return attributes;
    }

    /**
     * Collect the values for the metrics in this group.
     * 
     * @param values
     *            the array in which the values of the collected metrics will be
     *            stored.
     * @throws com.melsaro.diagnostics.common.metrics.CollectionFailedException
     *             if there is a problem communicating with the agent
     */
    public void collect(final double[] values) throws CollectionFailedException
    {
        // The first MBean whose read succeeds assigns each slot and every later one adds to it, so
        // a slot ends up as the sum over MBeans; e.g. HeapUsed of 100 on one MBean and 50 on
        // another gives 150. The flag clears only after an MBean succeeds, so an MBean skipped for
        // InstanceNotFoundException does not count as the first.
        boolean isFirstPass = true;
        try
        {
            AttributeList list = null;
            // A null mbeanNames means no MBeans and leaves values untouched.
            for (int i = 0; mbeanNames != null && i < mbeanNames.length; i++)
            {
                try
                {
                    // The request also carries the operation strings. getAttributes leaves out
                    // names it cannot read, and any operation name that does come back is skipped
                    // below, so operation slots are filled only by invocation.
                    list = mbeanServer.getAttributes(mbeanNames[i], attributes);

                    Iterator iter = list.iterator();

                    while (iter.hasNext())
                    {
                        Attribute attr = (Attribute) iter.next();

                        // Each remaining value is cast to Number, which relies on validate having
                        // kept only attributes of a numeric type.
                        if (attributeOperationsMap
                                .get(attr.getName()) == null)
                        {
                            if (isFirstPass)
                                values[((Integer) attributeNamesMap.get(attr
                                        .getName())).intValue()] = ((Number) attr
                                        .getValue()).doubleValue();
                            else
                                values[((Integer) attributeNamesMap.get(attr
                                        .getName())).intValue()] += ((Number) attr
                                        .getValue()).doubleValue();
                        }
                    }
                    // Every cached operation is invoked on the current MBean with the arguments
                    // configure parsed; validate kept only operations whose signature matched
                    // every MBean.
                    Collection cachedOperations = attributeOperationsMap
                            .values();
                    Iterator opIter = cachedOperations.iterator();
                    while (opIter.hasNext())
                    {
                        CachedOperation co = (CachedOperation) opIter.next();
                        Object retObj = co.invoke(mbeanNames[i], mbeanServer);
                        // The slot value stays 0 when the call fails (invoke then returns null),
                        // returns a type other than Number or String, or returns a String that
                        // does not parse; e.g. "42.5" gives 42.5 and "n/a" gives 0.
                        double dval = 0;
                        if (retObj != null)
                        {
                            if (retObj instanceof Number)
                            {
                                dval = ((Number) retObj).doubleValue();
                            }
                            else if (retObj instanceof String)
                            {
                                try
                                {
                                    dval = Double.parseDouble((String) retObj);
                                }
                                catch (NumberFormatException nfe)
                                {
                                }
                            }
                        }

                        // Operation slots are keyed by the full operation string, e.g. "count(1)",
                        // which is how validate registered them.
                        if (isFirstPass)
                            values[((Integer) attributeNamesMap.get(co
                                    .getOperationString())).intValue()] = dval;
                        else
                            values[((Integer) attributeNamesMap.get(co
                                    .getOperationString())).intValue()] += dval;
                    }
                    isFirstPass = false;
                }
                catch (InstanceNotFoundException infe)
                {
                    /*
                     * Logged at debug together with the stack trace.
                     */
                    logger.debug("Failed collecting metrics for ["
                            + mbeanNames[i] + "]", infe);
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure, including a ClassCastException from a non-numeric value, aborts
            // the whole collection, and slots already written keep their values.
            throw new CollectionFailedException(
                    "Failed collecting metrics for [" + groupName + "]", e);
        }
    }

    /**
     * Removes from the list every name that is neither a readable numeric
     * attribute nor a matching operation on all MBeans, and keeps the rest.
     */
    private void validate(List requiredAttrs)
    {
        // Starts from an empty result and a fresh operation cache, so a repeated validate does not
        // keep operations from an earlier call. If anything throws before the array is rebuilt,
        // attributes stays empty.
        attributes = new String[0];
        attributeOperationsMap = new HashMap();
        try
        {
            // A name must pass on every MBean. Because the outer loop goes over MBeans, a name
            // rejected by any one of them is removed from both the list and the operation cache,
            // and later MBeans no longer see it.
            for (int i = 0; i < mbeanNames.length; i++)
            {
                MBeanAttributeInfo[] attributeInfo = mbeanServer.getMBeanInfo(
                        mbeanNames[i]).getAttributes();

                for (Iterator it = requiredAttrs.iterator(); it.hasNext();)
                {
                    String name = (String) it.next();
                    // The attribute check comes first, so a name that is a valid attribute is
                    // never configured as an operation. i == 0 tells isValidOperation to configure
                    // and cache; later MBeans only check against the cached signature.
                    if (!isValidAttribute(attributeInfo, name)
                            && !isValidOperation(name, mbeanNames[i],
                                    mbeanServer, (i == 0)))
                    {
                        it.remove();
                        attributeOperationsMap.remove(name);
                    }
                }
            }
            // List order after the removals fixes the slot order.
            attributes = (String[]) requiredAttrs.toArray(new String[requiredAttrs
                    .size()]);
            for (int idx = 0; idx < attributes.length; idx++)
                logger
                        .debug("Metric [" + (idx + offset) + "] " + groupName
                                + "." + attributes[idx] + " is valid.");

            // rebuild the attributeNamesMap
            attributeNamesMap = new HashMap();

            // Example: offset 3 and attributes ["a","b"] map a to 3 and b to 4; collect writes
            // values through these indexes.
            for (int idx = 0; idx < attributes.length; idx++)
                attributeNamesMap.put(attributes[idx], new Integer(idx
                        + offset));
        }
        catch (java.lang.Throwable t)
        {
            // Any failure, such as a null mbeanNames or an MBean the server cannot describe, is
            // only logged. The caller then gets whatever attributes held at that point.
            logger.warning("Unexpected exception in validate: ", t);
        }
    }

    /**
     * Only the first attribute info with an equal name decides. A name that is not an attribute at
     * all returns false, so the caller can try it as an operation.
     */
    private boolean isValidAttribute(MBeanAttributeInfo[] attributeInfo,
            String attributeName)
    {
        for (int i = 0; i < attributeInfo.length; i++)
        {
            if (attributeInfo[i].getName().equals(attributeName))
            {
                return attributeInfo[i].isReadable()
                        && NUMERIC_TYPES.contains(attributeInfo[i].getType());
            }
        }
        return false;
    }

    /**
     * On the first MBean a new CachedOperation is configured from the name and cached on success.
     * On later MBeans the cached operation must exist and its fixed signature must match this
     * MBean, so a name that configure rejected on the first MBean fails on every MBean.
     */
    private boolean isValidOperation(String operationName,
            ObjectName targetMBean, MBeanServer mbeanServer, boolean bFirst)
    {
        CachedOperation co = null;
        if (bFirst)
        {
            co = new CachedOperation();
            if (co.configure(operationName, targetMBean, mbeanServer))
            {
                attributeOperationsMap.put(operationName, co);
            }
            else
            {
                co = null;
            }
        }
        else
        {
            /*
             * 2nd and subsequent pass. We are only concerned if we have a match
             * for the signature.
             */
            co = (CachedOperation) attributeOperationsMap.get(operationName);
            if (co != null)
            {
                if (co.checkMatch(targetMBean, mbeanServer) == false)
                {
                    co = null;
                }
            }
        }
        boolean succeed = (co != null);
        logger.debug("isValidOperation(" + operationName + ",...) = "
                + (succeed ? "true" : "false"));
        return succeed;
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the method can be called inside
     * the static initializer's expressions.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Constructor
     * 
     * @param name
     *            the name of the group
     * @param mbeanServer
     *            the MBean server to contact
     * @param mbeanNames
     *            the MBeans that host the metrics attributes
     */
    public JMXMetricGroup(final String name, final MBeanServer mbeanServer,
            final ObjectName[] mbeanNames)
    {

        // No validation happens here; setAttributes must run before collect for the attribute
        // array and the slot map to exist.
        this.groupName = name;
        this.mbeanServer = mbeanServer;
        this.mbeanNames = mbeanNames;
    }

    /**
     * Holds one operation call parsed from text like "getCount(5)". configure parses it and fixes
     * an overload on one MBean, checkMatch compares other MBeans against that overload, and invoke
     * calls it.
     */
    protected static class CachedOperation
    {
        /**
         * The full configured text, used as the key in both of the group's maps.
         */
        String operationString;

        String operationName;

        /**
         * Starts as trimmed Strings from setOperationString, and configure replaces each element
         * with a value of the declared type.
         */
        Object[] operationParams;

        String[] operationSignature;

        /**
         * Set only when configure finds a matching overload; checkMatch and invoke do nothing
         * until then.
         */
        boolean isValid = false;

        public boolean configure(String operation, ObjectName targetMBean,
                MBeanServer mbeanServer)
        {
            logger.debug(new StringBuffer("Configuring ").append(operation)
                    .toString());
            try
            {
                // A string without a well-formed "name(...)" shape fails before the MBean is
                // queried.
                if (!setOperationString(operation))
                    return false;
                MBeanOperationInfo[] operationsInfo = mbeanServer
                        .getMBeanInfo(targetMBean).getOperations();
                for (int i = 0; i < operationsInfo.length; i++)
                {
                    // The first overload with the same name and parameter count and no array
                    // parameter (which no configured argument can fill) wins; its declared types
                    // become the invoke signature and the arguments are parsed to them.
                    if (operationsInfo[i].getName().equals(operationName))
                    {
                        if ((operationsInfo[i].getSignature().length == operationParams.length)
                                && !hasArrayParameter(operationsInfo[i].getSignature()))
                        {
                            logger
                                    .debug(new StringBuffer(
                                            "invoke operationSignature established for ")
                                            .append(operationName).toString());
                            MBeanParameterInfo[] pi = operationsInfo[i]
                                    .getSignature();
                            operationSignature = new String[pi.length];
                            for (int j = 0; j < pi.length; j++)
                            {
                                operationSignature[j] = pi[j].getType();
                                // An argument that does not parse to its declared numeric type
                                // throws NumberFormatException. The catch below then makes
                                // configure return false, with isValid still false.
                                operationParams[j] = toParameterType(
                                        (String) operationParams[j], pi[j].getType());
                                logger.debug(new StringBuffer("Parameter ")
                                        .append(j).append(" name=")
                                        .append(pi[j].getName()).append(
                                                " type=").append(
                                                pi[j].getType()).append(
                                                " desc=").append(
                                                pi[j].getDescription())
                                        .toString());
                            }
                            isValid = true;
                            return true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.debug(new StringBuffer("configure caught ").append(
                        e.toString()).toString());

            }

            // Reached when no overload fits or when parsing or the MBean query threw.
            logger.warning(new StringBuffer("Unable to find matching signature for ")
                    .append(operationString).append(" on bean ").append(
                            targetMBean).toString());
            return false;
        }

        /**
         * Accepts the MBean if any overload with the same name and parameter count declares
         * exactly the type names fixed in configure. Types are compared as strings, so "int" does
         * not match "java.lang.Integer".
         */
        public boolean checkMatch(ObjectName targetMBean, MBeanServer mbeanServer)
        {
            if (isValid == false)
                return false;
            try
            {
                MBeanOperationInfo[] operationsInfo = mbeanServer
                        .getMBeanInfo(targetMBean).getOperations();
                for (int i = 0; i < operationsInfo.length; i++)
                {
                    if (operationsInfo[i].getName().equals(operationName))
                    {
                        if ((operationsInfo[i].getSignature().length == operationParams.length))
                        {
                            /*
                             * Now we compare the parameter types.
                             */
                            MBeanParameterInfo[] pi = operationsInfo[i]
                                    .getSignature();
                            boolean mismatched = false;
                            for (int j = 0; j < pi.length; j++)
                            {
                                if (operationSignature[j].compareTo(pi[j]
                                        .getType()) != 0)
                                    mismatched = true;
                            }
                            if (mismatched == false)
                                return true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.debug(new StringBuffer("checkMatch caught ").append(
                        e.toString()).toString());

            }

            logger.warning(new StringBuffer("Unable to compare matching signature for ")
                    .append(operationString).append(" on bean ").append(
                            targetMBean).toString());
            return false;
        }

        public String getOperationString()
        {
            return operationString;
        }

        /**
         * index < 1 rejects a missing "(" or an empty name, and index >= endindex rejects a
         * missing ")" or one before the "(". Example: "getCount(5)" gives index 8 and endindex 10,
         * so the name is "getCount" and the argument is "5". Text after the first ")" is ignored
         * for parsing but kept in operationString.
         */
        private boolean setOperationString(String opString)
        {
            String name;
            String args;
            int index;
            Object[] oParams;
            int endindex;

            index = opString.indexOf("(");
            endindex = opString.indexOf(")");
            if ((index < 1) || (index >= endindex))
                return false;
            String s = opString.substring(index + 1, endindex);
            // StringTokenizer skips empty tokens, so "op(a,,b)" yields two arguments, while "op(
            // )" yields one empty argument.
            StringTokenizer st = new StringTokenizer(s, ",");

            args = s;
            // Parameters are kept as trimmed strings until configure parses them to the declared
            // types; for example, "op(a, b)" gives operationName "op" with params ["a","b"], and
            // "op()" gives none.
            oParams = new Object[st.countTokens()];
            for (int i = 0; i < oParams.length; i++)
            {
                oParams[i] = (Object) st.nextToken().trim();
            }
            name = opString.substring(0, index);

            operationName = name;
            operationString = opString;
            operationParams = oParams;
            // Clears any signature from an earlier configure; configure sets it again once it
            // finds an overload.
            operationSignature = null;

            logger.debug(new StringBuffer().append(
                    "setOperationString completed: name=").append(name)
                    .append(" operationParams[").append(operationParams.length)
                    .append("]=").append(args).toString());
            return true;
        }

        /**
         * Returns null when the operation is not configured or when the call throws; collect turns
         * that null into 0.
         */
        public Object invoke(ObjectName targetMbean, MBeanServer mbeanServer)
        {
            Object ret = null;
            try
            {
                if (isValid == true)
                {
                    // Arguments go to the operation as the types configure parsed them to.
                    ret = mbeanServer.invoke(targetMbean, operationName,
                            operationParams, operationSignature);
                    logger
                            .debug(new StringBuffer()
                                    .append("invoke on ")
                                    .append(getOperationString())
                                    .append(" result is ")
                                    .append(
                                            (ret == null) ? "null"
                                                    : ((ret instanceof Number) ? new StringBuffer(
                                                            "Number ")
                                                            .append(
                                                                    (Number) ret)
                                                            .toString()
                                                            : ret.getClass()
                                                                    .getName()))
                                    .toString());
                }
            }
            catch (Exception t)
            {
                logger.warning(new StringBuffer().append("Failed to invoke ")
                        .append(operationString).append(
                                ", received exception ").append(t).toString());
            }
            return ret;
        }

        /**
         * Parses a configured argument to a declared primitive or java.lang wrapper type; any
         * other type takes the String as written.
         */
        private static Object toParameterType(String value, String type)
        {
            // Each valueOf throws NumberFormatException on text that does not parse.
            // Boolean.valueOf is the exception: it gives false for anything other than "true" in
            // any letter case.
            if (type.equals("int") || type.equals("java.lang.Integer"))
                return Integer.valueOf(value);
            if (type.equals("long") || type.equals("java.lang.Long"))
                return Long.valueOf(value);
            if (type.equals("short") || type.equals("java.lang.Short"))
                return Short.valueOf(value);
            if (type.equals("byte") || type.equals("java.lang.Byte"))
                return Byte.valueOf(value);
            if (type.equals("double") || type.equals("java.lang.Double"))
                return Double.valueOf(value);
            if (type.equals("float") || type.equals("java.lang.Float"))
                return Float.valueOf(value);
            if (type.equals("boolean") || type.equals("java.lang.Boolean"))
                return Boolean.valueOf(value);
            return value;
        }

        /**
         * getType reports array types in Class.getName form, e.g. "[I" or "[Ljava.lang.String;",
         * which is why a leading "[" identifies them.
         */
        private static boolean hasArrayParameter(MBeanParameterInfo[] pi)
        {
            for (int j = 0; j < pi.length; j++)
                if (pi[j].getType().startsWith("["))
                    return true;
            return false;
        }

        public CachedOperation()
        {
        }
    }
}
