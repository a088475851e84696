/*
 * Holds one user's session attributes (customer, privilege bit mask, user name, locale, time zone,
 * integrating application and role string) and converts them to and from an ampersand-separated
 * query string. getQueryString writes each key with a value passed through
 * StringHelper.encodeUtf8. The one-string constructor splits that text with parseParameters and
 * URL-decodes each value through getStringParameter, so both sides must keep the same keys.
 * Privileges are single bits: hasPrivileges tests them, and getPrivilegeMaskFromString and
 * getPrivilegeStringFromMask map them to and from comma-separated names. changeUserName builds a
 * new instance instead of editing this one.
 */
package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SessionData
{
	    /* privileges */
	   public static final int NO_PRIV      = 0x0;
	    public static final int VIEW_PRIV    = 0x1;
	    public static final int EXECUTE_PRIV = 0x2;
	    public static final int CHANGE_PRIV  = 0x4;
	    public static final int SYSTEM_PRIV  = 0x8;
	    public static final int RHTTPOUT_PRIV  = 0x10;
	    /**
	     * Highest bit index the privilege loops visit: indexes 0 to 4 cover the five flags, from
	     * VIEW_PRIV (1<<0) to RHTTPOUT_PRIV (1<<4 = 0x10).
	     */
	    public static final int MAX_PRIV = 4;
	    
	    /**
	     * Names used in privilege strings; getPrivilegeMaskFromString matches them ignoring case,
	     * and getPrivilegeStringFromMask writes them exactly as spelled here.
	     */
	    public static final String VIEW     = "view";
	    public static final String EXECUTE  = "execute";
	    public static final String CHANGE   = "change";
	    public static final String SYSTEM   = "system";
	    public static final String RHTTPOUT   = "rhttpout";

	    public static final String NO_ROLES = "";

	    private final String  customerName;
	    /**
	     * Not final because the query-string constructor assigns it inside a try block and again
	     * in the catch block.
	     */
	    private       int  customerId;
	    private final boolean mmsMode;
	    /**
	     * Bit mask built from the *_PRIV flags and tested bit by bit in hasPrivileges.
	     */
	    private final int    permissions;

	    private final ApplicationType integratingApp;

	    private static final String UTF8 = "UTF-8";

	    private final String userName;
	    private final Locale   userLocale;
	    private final TimeZone userTimeZone;
	    /**
	     * encrypted cookie value this session was created from, if any.
	     */
	    private String rawCookieValue  = null;

	    private String userRoles;


	    /**
	     * Parameter keys shared by getQueryString, toString and the query-string constructor;
	     * renaming one stops strings made by an earlier getQueryString from parsing.
	     */
	    private static final String CUSTOMER_NAME     = "customerName";
	    private static final String CUSTOMER_ID       = "customerId";
	    private static final String MMSMODE           = "mmsMode";
	    private static final String USER_NAME         = "userName";

	    private static final String USER_LOCALE       = "userLocale";
	    private static final String USER_TIMEZONE     = "userTimeZone";
	    private static final String INTEGRATING_APPLICATION = "integratingApp";
	    private static final String PERMISSIONS = "permissions";
	    private static final String USER_ROLES        = "userRoles";

	    public static final String INTERNAL_USER = "mercury";
	    public static final Object BAC_USER = "bac";



	    public SessionData( String customerName,
	                        boolean mmsMode,
	                        int permissions,
	                        String userName,
	                        Locale userLocale,
	                        TimeZone userTimeZone,
	                        ApplicationType integratingApp,
	                        String userRoles ) {

	        // The customer id comes from the name: "Default Client" gives 1, and any other name,
	        // null included, gives -1.
	        this( customerName, defaultCustomerId(customerName), mmsMode, permissions, userName, userLocale,
	                userTimeZone, integratingApp, userRoles );
	    }

	    public SessionData( String  customerName,
	                        int customerId,
	                        boolean mmsMode,
	                        int     permissions,
	                        String  userName,
	                        Locale userLocale,
	                        TimeZone userTimeZone,
	                        ApplicationType integratingApp,
	                        String userRoles ) {
	        this.customerName          = customerName;
	        this.customerId = customerId;
	        this.mmsMode               = mmsMode;
	        this.permissions           = permissions;
	        this.userName              = userName;
	        this.userLocale            = userLocale;
	        this.userTimeZone          = userTimeZone;
	        this.integratingApp        = integratingApp;
	        this.userRoles             = userRoles;

	        // toString is only concatenated when the security logger passes this isEnabledFor
	        // check.
	        if ( Loggers.SECURITY.isEnabledFor( 5 ) )
	            Loggers.SECURITY.debug( "session created: " + this );
	    }

	    /**
	     * cookieValue is the plain query string parsed as in the one-argument constructor; the
	     * encrypted value is only stored, so getEncryptedCookieValue can return it later.
	     */
	    public SessionData( String cookieValue, String encryptedCookieValue ) {
	        this( cookieValue );
	        this.rawCookieValue = encryptedCookieValue;
	    }

	    public SessionData( String queryString ) {

	        // Keys customerName, mmsMode, permissions, userName, userLocale, userTimeZone and
	        // integratingApp are required: a missing one throws NoSuchElementException out of the
	        // constructor. Only customerId and userRoles have fallbacks.
	        Map<String, String> params = parseParameters( queryString );

	        customerName       = getStringParameter( params, CUSTOMER_NAME );
	        try
	        {
	        	// Only a missing key falls back; a non-numeric value throws NumberFormatException
	        	// from Integer.parseInt, which this catch does not handle.
	        	customerId = getIntParameter(params, CUSTOMER_ID);
	        }
	        catch(NoSuchElementException ne)
	        {
	        	// Uses the customerName parsed just above, so that assignment must stay first.
	        	customerId = defaultCustomerId(customerName);
	        }
	        
	        mmsMode            = getBooleanParameter( params, MMSMODE );
	        permissions        = getIntParameter( params, PERMISSIONS );
	        userName           = getStringParameter( params, USER_NAME );
	        userLocale         = getLocale( params, USER_LOCALE );
	        // TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing.
	        userTimeZone       = TimeZone.getTimeZone( getStringParameter( params, USER_TIMEZONE ) );
	        // Builds a fresh ApplicationType rather than reusing a constant, so compare it to BAC,
	        // STAND_ALONE and the others with equals, not ==.
	        integratingApp     = new ApplicationType( getStringParameter( params, INTEGRATING_APPLICATION ) );

	        try
	        {
	            userRoles          = getStringParameter( params, USER_ROLES );
	        }
	        catch ( NoSuchElementException e )
	        {
	            userRoles = "";
	        }

	        if ( Loggers.SECURITY.isEnabledFor( 5 ) )
	            Loggers.SECURITY.debug( "session created from cookie: " + this );
	    }

	    /**
	     * Default session: customer id 1, all five privilege bits (0x1F = 31), US locale, the JVM
	     * default time zone and the stand-alone application.
	     */
	    public SessionData() {
	        this.customerName = "";
	        this.customerId = 1;
	        this.mmsMode      = false;
	        this.permissions  = (VIEW_PRIV | EXECUTE_PRIV | CHANGE_PRIV | SYSTEM_PRIV | RHTTPOUT_PRIV);
	        this.userName     = "";
	        this.userLocale   = Locale.US;
	        this.userTimeZone = TimeZone.getDefault();
	        this.integratingApp = ApplicationType.STAND_ALONE;
	        this.userRoles    = "";

	        if ( Loggers.SECURITY.isEnabledFor( 5 ) )
	            Loggers.SECURITY.debug( "default session created: " + this );
	    }

	    private static int defaultCustomerId(String customerName)
	    {
	    	return ("Default Client".equals(customerName) ) ? 1 : -1;
	    }

	    /**
	     * Splits on '_' into language, country and variant, filling at most three slots: "en_US"
	     * gives Locale("en","US",""), tokens past the third are dropped, and "" gives a locale
	     * with all parts empty.
	     */
	    private Locale getLocale( Map<String, String> params, String param ) {
	        String localeStr = getStringParameter( params, param );
	        StringTokenizer st = new StringTokenizer( localeStr, "_" );
	        String[] localeArr = { "", "", "" };
	        for ( int i = 0; i < localeArr.length && st.hasMoreTokens(); i++ )
	        {
	            localeArr[i] = st.nextToken();
	        }
	        return new Locale( localeArr[0], localeArr[1], localeArr[2] );
	    }

	    /**
	     * Values stay URL-encoded here and are decoded later in getStringParameter.
	     * StringTokenizer skips empty tokens. A token without '=' maps to "". The split is at the
	     * first '=', so a value may contain '='. For a repeated key the last occurrence wins.
	     */
	    private Map<String, String> parseParameters( String sessionQueryString ) {
	        Map<String, String> params = new HashMap<String, String>();

	        StringTokenizer tokenizer = new StringTokenizer( sessionQueryString, "&" );
	        while ( tokenizer.hasMoreTokens() ) {
	            String element = tokenizer.nextToken();
	            int idx = element.indexOf( '=' );
	            if ( -1 == idx ) {
	                params.put( element, "" );
	            }
	            else {
	                params.put( element.substring( 0, idx ), element.substring( idx + 1 ) );
	            }
	        }

	        return params;
	    }

	    public String getEncryptedCookieValue() {
	        return rawCookieValue;
	    }

	    private String getStringParameter( Map<String, String> paramMap, String paramName )
	            throws NoSuchElementException {
	        // Tells a missing key, which throws, apart from a key that is present with an empty
	        // value, which returns "".
	        if ( !paramMap.containsKey( paramName ) ) {
	            throw new NoSuchElementException();
	        }

	        String paramValue = paramMap.get( paramName );

            String ret = "";
            if (null != paramValue)
                try {
                    // URLDecoder turns '+' into a space and %XX escapes into UTF-8 bytes; a
                    // malformed escape throws IllegalArgumentException, which is not caught here.
                    ret = URLDecoder.decode(paramValue, UTF8);
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 decoding fails, the error is logged and "" is returned.
                    Loggers.COMMON.severe(UTF8 + " is unknown encoding", e);
                }

            return ret;
	    }

	    private boolean getBooleanParameter( Map<String, String> paramMap, String paramName )
	            throws NoSuchElementException {
	        String paramValue = getStringParameter( paramMap, paramName );
	        boolean ret = false;

            if (null != paramValue)
                try {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, empty included, gives false.
                    ret = Boolean.valueOf(URLDecoder.decode(paramValue, UTF8));
                } catch (UnsupportedEncodingException e) {
                    Loggers.COMMON.severe(UTF8 + " is unknown encoding", e);
                }

            return ret;
	    }
	    
	    private int getIntParameter( Map<String, String> paramMap, String paramName )
        throws NoSuchElementException {
		    String paramValue = getStringParameter( paramMap, paramName );
		    // Integer.parseInt throws NumberFormatException for "" or non-numeric text; callers
		    // see it directly.
		    return Integer.parseInt(paramValue);
    }

	    public String getQueryString() {
	        // Produces the format parseParameters reads back. String values pass through
	        // StringHelper.encodeUtf8, while the id, mode flag and permission mask are written
	        // raw. The locale is written via toString (e.g. "en_US") and split back on '_' by
	        // getLocale; the time zone is written by ID. rawCookieValue is not included.
	        return CUSTOMER_NAME+"="+StringHelper.encodeUtf8(customerName)+'&'+
	        		CUSTOMER_ID+'='+customerId+'&'+
	        		MMSMODE+'='+mmsMode+'&'+
	                PERMISSIONS+'='+permissions+'&'+
	                USER_NAME+'='+StringHelper.encodeUtf8(userName)+'&'+
	                USER_LOCALE+'='+StringHelper.encodeUtf8(userLocale.toString())+'&'+
	                USER_TIMEZONE+'='+StringHelper.encodeUtf8(userTimeZone.getID())+'&'+
	                INTEGRATING_APPLICATION+'='+StringHelper.encodeUtf8(integratingApp.toString())+'&'+
	                USER_ROLES+'='+StringHelper.encodeUtf8(userRoles);
	    }

	    public String getCustomerName() {
	        return customerName;
	    }

	    public int getCustomerId()
	    {
	    	return customerId;
	    }
	    public boolean isMmsMode() {
	        return mmsMode;
	    }

	    public ApplicationType getIntegratingApplication()
	    {
	        return integratingApp;
	    }

	    public int getPermissions() {
	        return permissions;
	    }

	    public String getUserRoles() {
	        return userRoles;
	    }



	    @Override
	    public String toString() {
	        // Values are written unencoded with spaces between pairs; this is for logging and
	        // cannot be fed back to the query-string constructor.
	        return CUSTOMER_NAME+'='+customerName+' '+
	        		CUSTOMER_ID+'='+customerId+' '+
	        		MMSMODE+'='+mmsMode+' '+
	                PERMISSIONS+'='+permissions+' '+
	                USER_NAME+'='+userName+' '+
	                USER_LOCALE+'='+userLocale.toString()+' '+
	                USER_TIMEZONE+'='+userTimeZone.getID()+' '+
	                INTEGRATING_APPLICATION+'='+integratingApp.toString()+' '+
	                USER_ROLES+'='+userRoles;
	    }

	    /**
	     * Returns true when every bit of p among indexes 0 to 4 is also set in permissions; p = 0
	     * gives true, and bits of p above index 4 are ignored. Example: permissions 3 (view and
	     * execute) and p 5 (view and change) fail at bit 2, giving false.
	     */
	    public boolean hasPrivileges( int p ) {
	        for ( int priv = 0; priv <= MAX_PRIV; priv++ ) {
	            int test = 1 << priv;
	            if ( ( 0 != ( p & test ) ) && ( 0 == ( this.permissions & test ) ) ) {
	                return false;
	            }
	        }

	        return true;
	    }

	    public String getUserName() {
	        return userName;
	    }

	    public Locale getUserLocale() {
	        return userLocale;
	    }

	    public TimeZone getUserTimeZone() {
	        return userTimeZone;
	    }

	    public SessionData changeUserName( String newUserName) {
	        // Copies every field except the name; rawCookieValue is not copied, so the new
	        // session's getEncryptedCookieValue returns null.
	        return new SessionData( customerName,customerId, mmsMode, permissions,
	                newUserName, userLocale, userTimeZone, integratingApp, userRoles );
	    }

	    /**
	     * Appends pseudo-roles for the privilege levels. With userRoles "" and permissions 7 the
	     * result is ",(any_diagnostics_admin),(any_diagnostics_superuser),(any_diagnostics_user)":
	     * each entry, the first included, starts with a comma.
	     */
	    public String getRolesIncludingPseudo()
	    {
	        String roles = getUserRoles();
	        if (roles == null) roles = "";

	        if (isAdmin())
	            roles = roles + ",(any_diagnostics_admin)";

	        if (isSuperUser())
	            roles = roles +  ",(any_diagnostics_superuser)";

	        if ((getPermissions() & SessionData.VIEW_PRIV) == SessionData.VIEW_PRIV)
	            roles = roles +  ",(any_diagnostics_user)";

	        return roles;
	    }

	    /**
	     * Value type wrapping a short application code; equals and hashCode use only the code, so
	     * an instance parsed from a query string equals the matching constant.
	     */
	    public static class ApplicationType
	    {
	        // list off all the different integrating applications
	        public static final ApplicationType BAC = new ApplicationType("BAC");
	        public static final ApplicationType LR = new ApplicationType("LR");
	        public static final ApplicationType PC = new ApplicationType("PC");
	        /**
	         * "SA" is the text written to and read from query strings for the stand-alone case.
	         */
	        public static final ApplicationType STAND_ALONE = new ApplicationType("SA");

	        private final String appType;

	        /**
	         * Private, but SessionData can still call it because the class is nested; the
	         * query-string constructor does this.
	         */
	        private ApplicationType(String appType)
	        {
	            this.appType = appType;
	        }

	        @Override
	        public String toString()
	        {
	            return appType;
	        }

	        @Override
	        public boolean equals(Object obj)
	        {
	            if(obj == this)
	                return true;

	            if(!(obj instanceof ApplicationType))
	                return false;

	            return ((ApplicationType) obj).appType.equals(this.appType);
	        }

	        @Override
	        public int hashCode()
	        {
	            return appType.hashCode();
	        }
	    }

	    /**
	     * Returns false only when getPrivilegeMaskFromString throws for an unknown name; null or
	     * blank input counts as valid, with mask 0.
	     */
	    public static boolean isValidPrivilegeString(String privileges)
	    {
	        try {
	            getPrivilegeMaskFromString(privileges);
	            return true;
	        }
	        catch(IllegalStateException e) {
	            return false;
	        }
	    }

	    public static int getPrivilegeMaskFromString(String privileges)
	        throws IllegalStateException
	    {
	        // privileges comma seperated list
	        // will throw IllegaleState exception if a privilege is unknown

	        if (privileges == null) return NO_PRIV;

	        // Tokens are trimmed and matched ignoring case, blank tokens are skipped and repeats
	        // are harmless because bits are ORed: " View, execute ,," gives 1 | 2 = 3.
	        int ret = NO_PRIV;
	        StringTokenizer tokenizer = new StringTokenizer( privileges, "," );
	        while ( tokenizer.hasMoreTokens() )
	        {
	            String privilege = tokenizer.nextToken();
	            if (privilege == null) continue;

	            String trimmedPrivilege = privilege.trim();
	            if (trimmedPrivilege.length() == 0) continue;

	            if (EXECUTE.equalsIgnoreCase(trimmedPrivilege)) ret |= SessionData.EXECUTE_PRIV;
	            else if (CHANGE.equalsIgnoreCase(trimmedPrivilege)) ret |= SessionData.CHANGE_PRIV;
	            else if (VIEW.equalsIgnoreCase(trimmedPrivilege)) ret |= SessionData.VIEW_PRIV;
	            else if (SYSTEM.equalsIgnoreCase(trimmedPrivilege)) ret |= SessionData.SYSTEM_PRIV;
	            else if (RHTTPOUT.equalsIgnoreCase(trimmedPrivilege)) ret |= SessionData.RHTTPOUT_PRIV;
	            else
	            {
	                // Logged through InfrequentLogger keyed by the privilege text. The following
	                // throw aborts the whole parse, so no partial mask is ever returned.
	                InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.SECURITY, "unknown privilege: '" + trimmedPrivilege + "'")
	                        .severe("ignoring unknown privilege: '" + trimmedPrivilege + "'");

	                throw new IllegalStateException("Unknown Privilege: '" + trimmedPrivilege + "'");
	            }
	        }
	        return ret;
	    }

	    /**
	     * Walks bits 0 to 4 in order, so names always come out as view, execute, change, system,
	     * rhttpout. Mask 5 gives "view,change", 0 gives "", and bits above index 4 are dropped.
	     * The result parses back through getPrivilegeMaskFromString.
	     */
	    public static String getPrivilegeStringFromMask(int privilegeMask)
	    {
	    	StringBuilder ret = new StringBuilder();

	        for ( int priv = 0; priv <= MAX_PRIV; priv++ ) {
	            int test = 1 << priv;
	            if ( 0 != ( privilegeMask & test ) ) {
	            	if (ret.length() > 0)
	            	{
	            		ret.append(',');
	            	}

	            	// test is always one of the five flag values here, because the loop only
	            	// produces 1<<0 to 1<<4.
	            	switch( test ) {
                    	case SessionData.VIEW_PRIV:
                    		ret.append( VIEW );
                    		break;
                    	case SessionData.EXECUTE_PRIV:
                    		ret.append( EXECUTE );
                    		break;
                    	case SessionData.CHANGE_PRIV:
                    		ret.append( CHANGE );
                    		break;
                    	case SessionData.SYSTEM_PRIV:
                    		ret.append( SYSTEM );
                    		break;
                    	case SessionData.RHTTPOUT_PRIV:
                    		ret.append( RHTTPOUT );
                    		break;
	            	}
	            }
	        }

	        return ret.toString();
	    }

	    public boolean isAdmin()
	    {
	        // Admin needs view, execute and change, while isSuperUser needs only view and execute,
	        // so every admin also passes isSuperUser.
	        int mask = VIEW_PRIV | EXECUTE_PRIV | CHANGE_PRIV;
	        return hasPrivileges(mask);
	    }

	    public boolean isSuperUser()
	    {
	        return hasPrivileges(VIEW_PRIV | EXECUTE_PRIV) ;
	    }

	}
