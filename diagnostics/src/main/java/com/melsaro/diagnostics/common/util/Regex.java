package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility methods for working with regular expressions.
 * A string starting with '!' is treated as a regular expression.
 **/
public class Regex {
    	/**
         * Logging category for the class.  
         */
	public static final String REGEX_CAT = "com.melsaro.diagnostics.common.util.Regex";

    /**
     * Characters that makeRegex escapes with a backslash so they match literally; the backslash
     * itself is included.
     */
    public static final String CONTROL_CHARACTERS = "^.$|(){}*+?\\[]";

    /**
     * True only for a non-null, non-empty string whose first character is '!'.
     */
    public static boolean isRegex(String param) {
        return (null != param
                && 0 < param.length()
                &&  param.charAt(0) == '!');
    }

    /**
     * Drops the first character without checking it; callers check isRegex first. An empty string
     * throws StringIndexOutOfBoundsException.
     */
    public static String strip(String param) {
        return param.substring(1);
    }

    /*
     * Turns an arbitrary String into a regex which will match that string
     */
    public static String makeRegex(String text) {
        // A string already marked with '!' is returned unchanged, so applying makeRegex twice
        // gives the same result.
        if(isRegex(text)) {
            return text;
        }
        StringBuilder newStr = new StringBuilder();
        newStr.append('!');
        char oldChar;
        for(int i = 0; i < text.length(); ++i) {
            oldChar = text.charAt(i);
            // Example: "a.b" becomes "!a\.b", which matches only the literal text "a.b".
            if(CONTROL_CHARACTERS.indexOf(oldChar) >= 0) {
                newStr.append('\\');
            }
            newStr.append(oldChar);
        }
        return newStr.toString();
    }
    
    /**
     * The constructor is kept private so the class cannot be instantiated.
     */
    private Regex() {
    }

    /**
     * A leading '!' is removed before compiling, and a string without it is compiled as a pattern
     * too. Returns null and logs when compilation fails, for example on null input.
     */
    public static Pattern createPattern(String in) {
        try {
			if (isRegex(in)) {
				in = strip(in);
			}
			return Pattern.compile(in);
		} catch (PatternSyntaxException e) {
			LoggerManager.log(REGEX_CAT, 2,
							  "The string: " + in + " is not well formatted", e);
		} catch (Exception e) {
			LoggerManager.log(REGEX_CAT, 2,
							  "regcomp failure (" + in + ")", e);
		}
		return null;
	}

	/**
	 * A null pattern, such as a failed createPattern result, never matches. The whole text has to
	 * match, not just part of it.
	 */
	public static boolean match(String text, Pattern pattern) {
        if(pattern == null) {
            return false;
        }

		Matcher m = pattern.matcher(text);
		return m.matches();
	}
	
	/**
	 * Performs a regular expression replace all on the given input string.
	 * Any backreferences in the substitution expression will be replaced with
	 * the capture group contents.
	 * @param	input			the string to perform the replace all on
	 * @param	pattern			the pattern to match
	 * @param	substitution	the substitution pattern	
	 */
	public static String replaceAll(String input, Pattern pattern, String substitution) {
	
		// When any argument is null the input is returned as is, so null input gives null.
		if (input == null || 
			pattern == null ||
			substitution == null) {
			return input;
		}
		Matcher m	= pattern.matcher(input);
		return m.replaceAll(substitution);
	}
	
	public static void main (String args[]) {
		if (args.length != 2 && args.length != 3) {
			System.err.println("Usage match mode:   Regex [pattern] [string]");
			System.err.println("    replace mode:   Regex [pattern] [string] [substitution]");
			System.exit(1);
		}
		
		// p may be null here; match then prints "no match!" and replaceAll echoes the input.
		Pattern p = Regex.createPattern(args[0]);
		if (args.length == 2) {
			System.out.println("Comparing string '" + args[1] + "' to pattern [" + args[0] + "]");
			if (Regex.match(args[1], p)) {
				System.out.println("  they match!");
			} else {
				System.out.println("  no match!");
			}
		} else {
			System.out.println("Input string '" + args[1] + "'");
			System.out.println("Pattern [" + args[0] + "]");
			System.out.println("Substitution [" + args[2] + "]");
			String replace	= args[2];
			String result	= Regex.replaceAll(args[1], p, replace);
			System.out.println("Result [" + result + "]");
		}
	}
}
