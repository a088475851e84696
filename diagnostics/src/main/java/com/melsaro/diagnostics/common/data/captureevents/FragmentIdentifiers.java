/*
 * Holds the parts that identify a fragment and converts them to and from one text string. The text
 * is a start time followed by probe ID, fragment name, fragment argument, technology type and
 * application name, plus four web service fields for the web service type, each ended by '&'.
 * Fields are escaped by putting a backslash before any backslash or '&', and a null field is
 * written as a backslash and '0'. The String constructor parses such text; constructStringToSend
 * builds it from the fields into fragmentIdentifierString.
 */
package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.util.ArrayList;

public class FragmentIdentifiers {
  public String fragmentIdentifierString;
  public long   adjustedStartTime;
  public String uri;
  public String fragmentName;
  public String className;
  public String methodSignature;
  public String layer;
  public String whenRootRename;
  public String techType;
  public String probeID;
  public String fragmentArg;
  public String applicationName;
  public MethodArgs.WebServiceDataInfo wsInfo;
  
  /**
   * Set by updateWsInfoFromArg when web service data arrives after the string was already built.
   */
  public boolean shouldOverride = false;
  
  public static final char SEPARATOR = '&';
  private static final char ESCAPE_CHAR = '\\';
  private static final char ZERO_CHAR = '0';

  public FragmentIdentifiers() {
  }
  
  /**
   * Any parse error, such as too few fields, a bad number or a trailing backslash, is caught and
   * logged once per input string, and fields not yet set keep their defaults. Example:
   * '5&p&f&\0&t&app&' gives start time 5, probe 'p', name 'f', a null argument, type 't' and
   * application 'app'.
   */
  public FragmentIdentifiers( String fragmentIdentifierString ) {
    try {
      this.fragmentIdentifierString = fragmentIdentifierString;
      ArrayList<String> fragmentIdentifiers = unescape( fragmentIdentifierString );
      
      adjustedStartTime = Long.parseLong( fragmentIdentifiers.get( 0 ) );
      probeID = fragmentIdentifiers.get( 1 );
      fragmentName = fragmentIdentifiers.get( 2 );
      fragmentArg = fragmentIdentifiers.get( 3 );
      techType = fragmentIdentifiers.get( 4 );
      applicationName = fragmentIdentifiers.get( 5 );  
      // Indices 6 to 9 are read only for the web service type; for other types extra fields are
      // ignored.
      if (isWebService()) {
        updateWsInfo(fragmentIdentifiers.get(6), fragmentIdentifiers.get(7), fragmentIdentifiers.get(8), fragmentIdentifiers.get(9));
      }
    } catch ( Throwable t ) {
        String message = "Error decoding fragmentIdentifier string: " + fragmentIdentifierString;
        InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.COMMON, fragmentIdentifierString).severe( message,  t );
    }
  } 
  
  public void constructStringToSend() {
    StringBuffer sb = new StringBuffer( 64 );
    // The start time is a number, so it goes in without escaping.
    addFieldNoEscape( sb, Long.toString( adjustedStartTime ) );
    sb.append(constructIdentifyingString());
    fragmentIdentifierString = sb.toString();
  }
  
  public String constructIdentifyingString() {
	  // For the web service type wsInfo must already be set, as its fields are read directly.
	  if (isWebService()) {
		  return constructIdentifyingString( probeID, fragmentName, fragmentArg, techType, applicationName, wsInfo.wsName,
				wsInfo.wsOperation, wsInfo.wsNamespace, wsInfo.wsPort);
	  }
	  return constructIdentifyingString( probeID, fragmentName, fragmentArg, techType, applicationName );
  }
  
  /*
   * This method sets up the rest of the identifying string.  It is in the form:
   *   probeID&fragmentName&fragmentArgs&appType&applicationName&
   *   
   * Note that the last & is fundamentally important, as it markes an empty applicationName, rather than
   * the absence of an application name.
   */
  protected static String constructIdentifyingString( String probeID, String fragmentName, String fragmentArgs, String type, String applicationName ) {
    StringBuffer sb = new StringBuffer( 128 );
    appendBaseIdentifiers(sb, probeID, fragmentName, fragmentArgs, type, applicationName);
    return sb.toString();
  }

  /*
   * Similar to the previous function, but it adds the following fields: wsName, wsOperation, wsNamespace, wsPort
   */
  protected static String constructIdentifyingString( String probeID, String fragmentName, String fragmentArgs, String type, String applicationName, String wsName,
		  	String wsOperation, String wsNamespace, String wsPort) {
    StringBuffer sb = new StringBuffer( 256 );
    appendBaseIdentifiers(sb, probeID, fragmentName, fragmentArgs, type, applicationName);
    addField( sb, wsName );
    addField( sb, wsOperation );
    addField( sb, wsNamespace );
    addField( sb, wsPort );
    return sb.toString();
  }
  
  /**
   * Appends the base fields used in all types of identifier strings (not timestamp).
   */
  private static void appendBaseIdentifiers(StringBuffer sb, String probeID, String fragmentName, String fragmentArgs, String type, String applicationName) {
    addField( sb, probeID );
    addField( sb, fragmentName );
    addField( sb, fragmentArgs );
    // The type is appended without escaping, so it must not contain '&' or a backslash to parse
    // back into the same fields.
    addFieldNoEscape( sb, type );
    addField( sb, applicationName );
  }

  /** 
   * Extracts the identifying string (minus the timestamp) from an entire &-separated fragmentIdentifier string.
   * @param fragmentIdentifier
   * @return String
   */
  public static String extractIdentifyingString( String fragmentIdentifier ) {
    return dropLeadingComponents(fragmentIdentifier, 1);
  }

  /** 
   * Extracts the "local" identifying string (minus the timestamp & probeID)
   * from an entire &-separated fragmentIdentifier string.
   * @param fragmentIdentifier
   * @return String
   */
  public static String extractLocalIdentifyingString( String fragmentIdentifier ) {
    return dropLeadingComponents(fragmentIdentifier, 2);
  }

  /**
   * Helper for the above (extractXXXIdentifyingString()) routines.
   * @param identifier
   * @param k
   * @return String
   */
  private static String dropLeadingComponents( String identifier, int k ) {
    // Cuts after the first k '&' found by indexOf, without unescaping, and returns null if there
    // are fewer than k. Example: k=2 on '12&p&f&' gives 'f&'.
    for (int j=0;j< k;++j) {
      int startIndex = identifier.indexOf( SEPARATOR );
      if ( startIndex < 0 ) {
        return null;
      }
      identifier = identifier.substring( startIndex + 1 );
    }
    return identifier;
  }

  private static void addField( StringBuffer sb, String field ) {
    escape( field, sb );
    sb.append( FragmentIdentifiers.SEPARATOR );
  }

  private static void addFieldNoEscape( StringBuffer sb, String field ) {
    if ( field != null ) {
      sb.append( field );
    } else {
      sb.append( ESCAPE_CHAR ).append( ZERO_CHAR );
    }
    sb.append( FragmentIdentifiers.SEPARATOR );
  }

  /**
   * Example: 'a&b' becomes 'a\&b' and 'c\d' becomes 'c\\d'; strings with neither character are
   * appended as they are, skipping the loop.
   */
  private static void escape( String identifyingField, StringBuffer destBuffer ) {
    if ( identifyingField == null ) {
      destBuffer.append( ESCAPE_CHAR ).append( ZERO_CHAR );
      return;
    } 
    if ( ( identifyingField.indexOf( ESCAPE_CHAR ) < 0 ) 
      && ( identifyingField.indexOf( SEPARATOR ) < 0 ) ) {
      destBuffer.append( identifyingField );
    } else {
      for ( int pos = 0; pos < identifyingField.length(); pos++ ) {
          if ( ( identifyingField.charAt( pos ) == FragmentIdentifiers.ESCAPE_CHAR )
            || ( identifyingField.charAt( pos ) == FragmentIdentifiers.SEPARATOR ) ) {
            destBuffer.append( FragmentIdentifiers.ESCAPE_CHAR );
          }
          destBuffer.append( identifyingField.charAt( pos ) );
      }
    } 
  }

  /**
   * A field is added only when its '&' is reached, so text after the last separator is dropped,
   * which is why every field, the last included, ends with '&'. An escaped character is appended
   * literally, so an escaped '&' does not end a field.
   */
  private static ArrayList<String> unescape( String fragIdString ) {
    StringBuilder buffer = new StringBuilder();
    ArrayList<String> matchList = new ArrayList<String>();  
    char currentChar;
    char nextChar;
    for ( int pos = 0; pos < fragIdString.length(); pos++ ) {
      currentChar = fragIdString.charAt(pos);
      if ( currentChar == ESCAPE_CHAR ) {
        // A backslash at the very end makes charAt throw; the String constructor catches that.
        nextChar = fragIdString.charAt( ++pos );
        if ( nextChar == ZERO_CHAR ) {
          // a null field is written as "\0" followed by the separator, which is skipped here
          matchList.add( null );
          ++pos;
        } else {
          buffer.append( nextChar );
        }
      } else if (currentChar == SEPARATOR) {
          matchList.add( buffer.toString() );
          buffer.setLength( 0 );    
        } else {
          buffer.append( currentChar );
        }
    }
    return matchList;
  }
  
  /**
   * The merge is done by MethodArgs.getWebServiceInfo. An already built string is not rebuilt
   * here; shouldOverride is set instead and a warning is logged once per diagArg and identifying
   * string.
   */
  public void updateWsInfoFromArg(String diagArg) {
	  wsInfo = MethodArgs.getWebServiceInfo(wsInfo, diagArg);
	  if (fragmentIdentifierString != null) {
		  shouldOverride = true;
		  String message = diagArg + FragmentIdentifiers.extractIdentifyingString(fragmentIdentifierString);
		  InfrequentLogger.getOnceAndOnlyOnceLogger( Loggers.BIZTXN, message )
			.warning( "Web Service fields have arrived but the FragmentIdentifiers have already been sent for an earlier outbound call. " +
						"The Web Service diagArg is: " + diagArg + ". The previously sent FragmentIdentifiers are: " + fragmentIdentifierString +
						" The FragmentIdentifiers will be overriden in the next outbound call to include the Web Service fields");
	  }
  }
  
  public void updateWsInfo(String wsName, String wsOperation, String wsNamespace, String wsPort) {
	  wsInfo = MethodArgs.WebServiceDataInfo.create(wsInfo, wsName, wsOperation, wsNamespace, wsPort);	
  }
  
  public boolean isWebService() {
	  return TechnologyTypes.WEB_SERVICE.name.equals(techType);
  }
  
  public String toString() {
    return fragmentIdentifierString;
  }

  /**
   * Parses an identifying string that lacks the start time by prefixing '0&', so the parent
   * constructor's field indices still line up and the start time is 0.
   */
  public static class NoTimestamp extends FragmentIdentifiers {
    public NoTimestamp( String identifyingString ) {
      super( "0" + FragmentIdentifiers.SEPARATOR + identifyingString );
    }

    /**
     * Example: name 'f' with argument 'x' gives 'f(x)'; a null argument gives just the name.
     */
    public String getFullFragmentName() {
      if ( fragmentArg == null ) 
        return fragmentName;
      StringBuffer sb = new StringBuffer();
      sb.append( fragmentName );
      sb.append( '(' ).append( fragmentArg ).append( ')' );
      return sb.toString();
    }
  }
}
