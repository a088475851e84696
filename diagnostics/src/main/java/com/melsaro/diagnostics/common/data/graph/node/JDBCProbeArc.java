package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * This class can be used for creating JDBC probeArcs from JDBC connectionURLs.
 * It can be used with different databases. Currently supported:
 * The supported connectionURL formats are:
 * <ul>
 * <li>SQL Server
 * - connection URLs starting with jdbc:sqlserver://, jdbc:microsoft:sqlserver://,
 *   jdbc:bea:sqlserver:// or jdbc:jtds:sqlserver://<br>
 *      The SQL Server create ProbeArcs are of the format host:port:database or host:instance:database or host:port or host:instance depending on which parameters (host / instance / port/database) are present in the connectionURL.
 * </li>
 * <li>Oracle
 * <ul>
 * <li> Normal Oracle connection URL (jdbc:oracle:...): the ProbeArc is the part after '@'</li>
 * <li> WebLogic Oracle connection URL (jdbc:bea:oracle://)
 * <li>The Oracle create ProbeArcs are of the format host:port:sid or <br>
 *      //host:port/service and are derived from the connectionURL format
 * </li>
 * </ul>
 * <p/>
 */
public final class JDBCProbeArc {

	private static final String ORACLE_DRIVER_PREFIX = "jdbc:oracle:";

	private static final String SQL_SERVER_PREFIX = "jdbc:sqlserver://";
	
    /**
	 * use this when an unsupported JDBC connectionURL is encountered and truncation length is 0 for the connectionURL
	 * */
	public static final String DEFAULT_UNSUPPORTED_URL = "Database_";
	
	/**
	 * when the connectionURL is truncated (usually it is truncated if unsupported and truncation length is not 0), it 
	 * is appended with this
	 * */
	public static final String TRUNCATION_INDICATION = "...";		
	
	/**
	 * the connectionURL may contain sensitive information (e.g. password). When that information is stripped off, it 
	 * is replaced with this
	 **/		
	public static final String PASSWORD_PROPERTY_KEY = "password=";
	public static final String PASSWORD_PROPERTY_VALUE_REPLACEMENT = "*";
	public static final String PASSWORD_PROPERTY = PASSWORD_PROPERTY_KEY + PASSWORD_PROPERTY_VALUE_REPLACEMENT;
	
	/**
	 * some connectionURL entries may contain a password property. This pattern is used to strip them.
	 * <code>
	 * example:
	 * connectionURL = jdbc:sqlserver://machine:1428;databasename=testdb;password=test1234
	 * -> strip test1234
	 * </code>
	 * */	
	private static final Pattern PASSWORD_PATTERN = Pattern.compile(PASSWORD_PROPERTY_KEY + "[^;]*");
	
    private static final String WLS_ORACLE_PREFIX = "jdbc:bea:oracle://";
    
    private static final String SQL_SERVER_OLD_DRIVER_PREFIX = "jdbc:microsoft:sqlserver://";
    private static final String WLS_SQL_SERVER_PREFIX = "jdbc:bea:sqlserver://";
    private static final String SQL_SERVER_JTDS_DRIVER = "jdbc:jtds:sqlserver://";
    
    public static final String SEPARATOR = "\\";
    
    /**
     * Generates a probe arc from the given JDBC connection URL. See class comments
     * for information about supported connection URLs
     * @param connectionURL the connection URL
     * @param jdbcUrlLength length at which the 
     * unsupported connectionURLs are to be truncated
     * @return the probeArc to use for the path component or a default unique name if the 
     * connectionURL fails to parse
     */
    public static final String getTargetFromConnectionURL(String connectionURL, int jdbcUrlLength) {
        try {
            if (connectionURL.startsWith(WLS_ORACLE_PREFIX)) {
                return getWLSOracleTarget(connectionURL);
            }
            else if (connectionURL.startsWith(ORACLE_DRIVER_PREFIX)) {
                return getOracleTarget(connectionURL);
            }
            else if (connectionURL.startsWith(SQL_SERVER_PREFIX)) {
                return getSQLServerTarget(connectionURL, SQL_SERVER_PREFIX);
            }
            else if (connectionURL.startsWith(SQL_SERVER_OLD_DRIVER_PREFIX)) {
                return getSQLServerTarget(connectionURL, SQL_SERVER_OLD_DRIVER_PREFIX);
            }
            else if (connectionURL.startsWith(WLS_SQL_SERVER_PREFIX)) {
                return getSQLServerTarget(connectionURL, WLS_SQL_SERVER_PREFIX);
            }
            else if (connectionURL.startsWith(SQL_SERVER_JTDS_DRIVER)) {
                return getSQLServerTarget(connectionURL, SQL_SERVER_JTDS_DRIVER);
            }
            
            // Reached only for URLs matching none of the supported prefixes. A length of 0 yields
            // an opaque name, a length at least the URL length keeps the whole URL, and anything
            // shorter is cut and marked with "...".
            int originalUrlLength = connectionURL.length();
            if (jdbcUrlLength == 0) {
            	return getDefaultUniqueURL(connectionURL); 
            } else if (jdbcUrlLength >= originalUrlLength) {
            	return hidePassword(connectionURL);
            } else {
            	// A negative jdbcUrlLength makes substring throw, so the catch below returns the
            	// default unique name. The password is masked after truncation, so a cut inside
            	// the value is still replaced, e.g. "...;password=te" becomes "...;password=*...".
            	String truncatedURL = connectionURL.substring(0, jdbcUrlLength);
            	return hidePassword(truncatedURL) + TRUNCATION_INDICATION;            	
            }
        } catch (Exception e) {
            logger.warning("Failed to parse JDBC connectionURL ", e);
            return getDefaultUniqueURL(connectionURL);
        }
    }
    
    /**
     * hides the password (if any) present in the connectionURL.
     * <code>
     * example:
     * connectionURL = jdbc:sqlserver://machine:1428;databasename=testdb;password=test1234
     * -> will replace password with *
     * </code>
     * */
    private static String hidePassword(String url) {
    	// The pattern is case sensitive and stops at the next ';', so "password=abc;user=x"
    	// becomes "password=*;user=x" while "PASSWORD=abc" is left unchanged.
    	return PASSWORD_PATTERN.matcher(url).replaceAll(PASSWORD_PROPERTY);
    }
    
    public static String getDefaultUniqueURL(String connectionURL) {
    	// The same URL always maps to the same name, but different URLs can share a hash. When
    	// hashCode is Integer.MIN_VALUE, Math.abs returns it unchanged, giving
    	// "Database_-2147483648".
    	return DEFAULT_UNSUPPORTED_URL + Math.abs(connectionURL.hashCode());
    }
    
	// method to run oracle queries to get extra information
	public static String runOracleQueries(Statement stmt) throws Throwable {
		
		// Finding the server host name and instance name:
        String query = "SELECT sys_context('USERENV', 'SERVER_HOST'), sys_context('USERENV', 'INSTANCE_NAME') FROM dual";
        // The result of next() is not checked, so an empty result set makes getString throw, and
        // the exception propagates to the caller.
        ResultSet rs = stmt.executeQuery(query);
        rs.next();
        
        String serverHost = rs.getString(1);
        String instanceName = rs.getString(2);
        rs.close();
        
        // The result is joined with a backslash so that getDBDest can split it back into host and
        // instance.
        return serverHost + SEPARATOR + instanceName;
	}
	
	// method to run sql server queries to get extra information
	public static String runSqlServerQueries(Statement stmt) throws Throwable {
		
		// Finding the server host name:
        String query = "SELECT convert(sysname, SERVERPROPERTY('servername'))";
        ResultSet rs = stmt.executeQuery(query);
        rs.next();
        
        String serverHost = rs.getString(1);
        rs.close();
        
        return serverHost;
	}	
	
	public static class DBDestination{ 
		public final String host;
		public final String instance;
		
		public DBDestination(String host, String instance) {
			this.host = host;
			this.instance = instance;
		}		
	}
	
	public static DBDestination getDBDest(String probeArcTarget) {
		DBDestination dbDest = null;
		if (probeArcTarget != null) {
			String host = null;
			String instance = null;
			
			// The split happens at the first backslash only, so "h\\i\\j" gives host "h" and
			// instance "i\\j". Without a backslash, instance stays null.
			int slashIndex = probeArcTarget.indexOf(SEPARATOR);
			
			// slashIndex value of -1 would indicate that probeArcTarget is not of the format host + SEPARATOR + instance
			if (slashIndex == -1) {
				host = probeArcTarget;
			} else {
				host = probeArcTarget.substring(0, slashIndex);
				instance = probeArcTarget.substring(slashIndex + 1, probeArcTarget.length());			
			}
			
			dbDest = new DBDestination(host, instance);			
		}
		
		return dbDest;
	}
	
    /**
     * Creates a SQL Server ProbeArc target from the connection URL. The old and
     * new driver connection urls are supported (jdbc:microsoft:sqlserver://server:1433
     * or jdbc:sqlserver://server:1433). Additional supported properties for the
     * SQL Server driver are serverName/server, portNumber/port, instanceName/instance
     * and databaseName/database.
     * The paramter values take precedence over the values
     * in the host/port part of the URL.
     * @param connectionURL - the connection URL
     * @param prefix - the driver prefix of the connection URL
     * @return a ProbeArc to use for the traced path component or the connectionURL
     * if the format is not supported
     */
    private static String getSQLServerTarget(String connectionURL, String prefix) {
        String host = null;
        String port = null;
        String instance = null;
        String dbName = null;
        // The whole URL is lowercased before parsing, so property keys match in any case and every
        // parsed value comes out lowercase. The unmodified URL is still returned when no target
        // can be built.
        String connectionURLLowerCase = getLower(connectionURL);
        String[] tokens = connectionURLLowerCase.split(";");
        // Everything before the first ';' after the driver prefix holds host, instance and port,
        // in any order.
        String hostInstancePort = tokens[0].substring(prefix.length());
        
        // Only jTDS allows a "/database" suffix in the host part, e.g. "h:1433/db" gives dbName
        // "db". The suffix must be removed before the ':' and backslash scans below.
        if (SQL_SERVER_JTDS_DRIVER.equals(prefix)) {
        	int dbNameStartIndex = hostInstancePort.indexOf('/');
        	if (dbNameStartIndex != - 1) {
	        	dbName = hostInstancePort.substring(dbNameStartIndex + 1);
    			hostInstancePort = hostInstancePort.substring(0, dbNameStartIndex);
        	}
        }
        
        // Whichever of the ':' and the backslash comes first closes the host. For "h\\inst:1433"
        // this gives host "h", instance "inst" and port "1433".
        int instanceNameStartIndex = hostInstancePort.indexOf(SEPARATOR);
        int portNumStartIndex = hostInstancePort.indexOf(':');
        if (instanceNameStartIndex != -1 && portNumStartIndex != -1) {
            if (portNumStartIndex > instanceNameStartIndex) {
                host = hostInstancePort.substring(0, instanceNameStartIndex);
                instance = hostInstancePort.substring(instanceNameStartIndex + 1, portNumStartIndex);
                port = hostInstancePort.substring(portNumStartIndex + 1);
            }
            else {
                host = hostInstancePort.substring(0, portNumStartIndex);
                port = hostInstancePort.substring(portNumStartIndex + 1, instanceNameStartIndex);
                instance = hostInstancePort.substring(instanceNameStartIndex + 1);
            }
        }
        else if (portNumStartIndex != -1) {
            host = hostInstancePort.substring(0, portNumStartIndex);
            port = hostInstancePort.substring(portNumStartIndex + 1);
        }
        else if (instanceNameStartIndex != -1){
            host = hostInstancePort.substring(0, instanceNameStartIndex);
            // With only a backslash present, the text after it is stored as the port, not the
            // instance. So "h\\inst" gives the target "h:inst".
            port = hostInstancePort.substring(instanceNameStartIndex + 1);
        }
        else {
            host = hostInstancePort;
        }
        // Later tokens override earlier values, and properties override the host part of the URL.
        // An empty value skips the rest of the checks for that token.
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            // The substring matching also hits the shorter keys. "servername=x" matches "server="
            // too, and "portnumber=", "instancename=" and "databasename=" likewise match their
            // short forms. Both checks then set the same value, so the result is unchanged.
            String hostProp = getSuffix(token, "servername=");
            if (hostProp != null) {
                if (hostProp.equals("")) {
                    continue;
                }
                host = hostProp;
            }

            String hostAltProp = getSuffix(token, "server=");
            if (hostAltProp != null) {
                if (hostAltProp.equals("")) {
                    continue;
                }
                host = hostAltProp;
            }

            String portProp = getSuffix(token, "portnumber=");
            if (portProp != null) {
                if (portProp.equals("")) {
                    continue;
                }
                port = portProp;
            }

            String portAltProp = getSuffix(token, "port=");
            if (portAltProp != null) {
                if (portAltProp.equals("")) {
                    continue;
                }
                port = portAltProp;
            }

            String instanceProp = getSuffix(token, "instancename=");
            if (instanceProp != null) {
                if (instanceProp.equals("")) {
                    continue;
                }
                instance = instanceProp;
            }

            String instanceAltProp = getSuffix(token, "instance=");
            if (instanceAltProp != null) {
                if (instanceAltProp.equals("")) {
                    continue;
                }
                instance = instanceAltProp;
            }

            String dbProp = getSuffix(token, "databasename=");
            if (dbProp != null) {
                if (dbProp.equals("")) {
                    continue;
                }
                dbName = dbProp;
            }

            String dbAltProp = getSuffix(token, "database=");
            if (dbAltProp != null) {
                if (dbAltProp.equals("")) {
                    continue;
                }
                dbName = dbAltProp;
            }
        }

        // A null result means no supported combination of parts was found, and the URL,
        // with the password masked, becomes the target.
        String result = getSQLServerTarget(host, port, instance, dbName);
        if (result == null) {
            result = hidePassword(connectionURL);
            // The URL is logged only with the password masked.
            if (logger.isEnabledFor(5)) {
                logger.debug("JDBCProbeArc, "
                    + "JDBC connectionURL format is not yet supported"
                    + eol
                    + "connectionURL: " + hidePassword(connectionURL) + eol
                    + "result: " + result);
                }

        }
        return result;
    }

    private static String getWLSOracleTarget(String connectionURL) {
        String[] tokens = connectionURL.split(";");
        String hostport = tokens[0].substring(WLS_ORACLE_PREFIX.length());
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            // Keys are matched case sensitively against the original URL. The first non-empty SID
            // or SERVICENAME decides the format.
            String sid = getSuffix(token, "SID=");
            if (sid != null) {
                if (sid.equals("")) {
                    continue;
                }
                return getSidFormat(hostport, sid);
            }


            String service = getSuffix(token, "SERVICENAME=");
            if (service != null) {
                if (service.equals("")) {
                    continue;
                }
                return getServiceFormat(hostport, service);
            }
        }
        // Without SID or SERVICENAME, everything after the prefix is returned, including any
        // properties.
        String result = hidePassword(getSuffix(connectionURL, WLS_ORACLE_PREFIX));
        if (logger.isEnabledFor(5)) {
            logger.debug("JDBCProbeArc, "
                + "JDBC connectionURL format is not yet supported"
                + eol
                + "connectionURL: " + hidePassword(connectionURL) + eol
                + "result: " + result);
            }
        return result;
    }

    // connectionURL prefix - jdbc:oracle:
    // this parsing does not parse all
    // the information in the connectionURL prefix
    private static String getOracleTarget(String connectionURL) {
        String target = null;
        int i = connectionURL.indexOf("@");
        if (i != -1) {
            // Everything after the first '@' is returned, e.g. "jdbc:oracle:thin:@h:1521:orcl"
            // gives "h:1521:orcl".
            target = connectionURL.substring(i + 1);
            return target;
        } else if (logger.isEnabledFor(5)) {
            logger.debug("JDBCProbeArc, "
                + "JDBC connectionURL format is not yet supported: "
                + hidePassword(connectionURL));
        }
        return hidePassword(connectionURL);
    }

    /**
     * A non-empty port takes precedence over the instance. The instance is used only when the port
     * is empty, and a null return means no host, or neither port nor instance.
     */
    public static String getSQLServerTarget(String host, String port,
        String instance, String dbName) {
        if (isNonEmptyString(host) && isNonEmptyString(port)
            && isNonEmptyString(dbName)) {
            return getLower(host + ":" + port + ":" + dbName);
        } else if (isNonEmptyString(host)
            && !isNonEmptyString(port)
            && isNonEmptyString(instance)
            && isNonEmptyString(dbName)) {
            return getLower(host + ":" + instance + ":" + dbName);
        } else if (isNonEmptyString(host)
            && isNonEmptyString(port)
            && !isNonEmptyString(dbName)) {
                return getLower(host + ":" + port);
        } else if (isNonEmptyString(host)
            && !isNonEmptyString(port)
            && isNonEmptyString(instance)
            && !isNonEmptyString(dbName)) {
            return getLower(host + ":" + instance);
        }
        return null;
    }

    private static boolean isNonEmptyString(String s) {
        return (s != null && !"".equals(s));
    }

    public static final String getSIDTarget(String host, String port,
        String sid) {
        if (sid == null) {
            // A null host or port shows up as the text "null" in the result.
            return getLower(host + ":" + port); 
        }
        else {
            return getLower(host + ":" + port + ":" + sid); 
        }
    }

    public static final String getServiceTarget(String host, String port,
        String service) {
        if (service == null) {
            return getLower(host + ":" + port); 
        }
        else {
            return getLower("//" + host + ":" + port + "/" + service); 
        }
    }

    public static String getCanonicalSID(Connection connection) {
        try {
            String dbid = null;
            String instanceName = null;
            String hostName = null;
            String instanceNumber = null;

            Statement stmt = connection.createStatement();

            String query = DATABASE_QUERY;
            ResultSet rs = stmt.executeQuery(query);
            if (rs.next()) {
                dbid = rs.getString(1);
            }
            rs.close();

            query = INSTANCE_QUERY;
            rs = stmt.executeQuery(query);

            if (rs.next()) {
                instanceName = rs.getString(1);
                hostName = rs.getString(2);                        
                instanceNumber = rs.getString(3);
            }
            rs.close();
            stmt.close();

            // There is no separator between the host name and the instance name. Null columns show
            // up as "null".
            return "hostName=" + hostName + "" + instanceName + ":" + dbid + ":" + instanceNumber;
        }
        catch (Throwable e) {
            // on any failure return null
            return null;
        }
    }

    private static final String getSidFormat(String hostport, String sid) {
        return hostport + ":" + sid;
    }

    private static final String getServiceFormat(String hostport, String service) {
        return "//" + hostport + "/" + service;
    }

    /**
     * This returns everything after the first occurrence of the prefix anywhere in the string, not
     * only at its start.
     */
    private static final String getSuffix(String string, String prefix) {
        int j = string.indexOf(prefix);
        if (j != -1) {
            j += prefix.length();
            return string.substring(j);
        }
        return null;
    }

    private static String getLower(String string) {
        // toLowerCase uses the default locale, and a null string throws a NullPointerException
        // that this catch returns as null.
        try {
            return string.toLowerCase();
        }
        catch (Exception e) {
            return string;
        }
    }

    private static final Logger logger = LoggerManager.getLogger("sql");
    private static final String eol = getEndOfLine();
    /**
     * This falls back to "\n" when reading the property throws, for example when a security
     * manager blocks it.
     */
    private static String getEndOfLine() {
        try {
            return System.getProperty("line.separator");
        }
        catch (Throwable e) {
        }
        return "\n";

    }

    private static final String DATABASE_QUERY = "SELECT DBID FROM V$DATABASE";
    private static final String INSTANCE_QUERY = "SELECT INSTANCE_NAME, HOST_NAME, INSTANCE_NUMBER FROM V$INSTANCE";

}
