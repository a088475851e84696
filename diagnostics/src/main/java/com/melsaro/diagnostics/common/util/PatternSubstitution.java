package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.regex.Pattern;

/**
	A Perl-like regular_expr, substitute_string, and option characters grouping.
*/

public class PatternSubstitution 
{
	/**
		The compiled regex pattern.
	*/
	private Pattern pattern;
	
	/**
		The substitution string.
	*/
	private String substitution;
	
	/**
		The option characters [eg. gi]
	*/	
	private String options;

	public PatternSubstitution()
	{
		pattern = null;
		substitution = null;
		options = null;
	}
	
	public PatternSubstitution(String operation)
	{
	    this();
	    set(operation);
	}

    private void reset()
    {
        pattern = null;
		substitution = null;
		options = null;
    }
    
	private void set(String operation)
	{
        if (null == operation || 0 >= operation.length())
		{
			LoggerManager.log("common.util.PatternSubstitution", 2, "Processing empty search and replace operation.  Operation will be skipped.");
            reset();
			return;
		}
	
		if ('s' != operation.charAt(0))
		{
			String message = "Processing invalid search and replace operation. " +
                "Missing the initial 's'. Operation will be skipped. " +
                "Syntax must be s/pattern/replacement/options. " +
                "The delimiter (2nd char) can be a different character.";
            
			LoggerManager.log("common.util.PatternSubstitution", 2, message);
            reset();
			return;
		}

		String[] fields;
		// The second character is the delimiter, so "s#a#b#" is valid too. Empty fields are kept,
		// so "s/a//g" replaces with the empty string; trailing empty fields are dropped.
		fields = operation.substring(2).split(Pattern.quote(operation.substring(1, 2)));
				
		switch (fields.length)
		{
			case 1:  // It may be valid b/c the default replace is empty
				this.set(fields[0], null, null);
			    break;

			case 2:
				this.set(fields[0], fields[1], null);
				break;
				
			case 3:
				this.set(fields[0], fields[1], fields[2]);
				break;
				
			// Zero or more than three fields clear everything, leaving the pattern null.
			default:
				this.reset();
		}
	}
	
	public String getSubstitution()
	{
		return this.substitution;
	}
	
	private void setSubstitution(String s)
	{
		this.substitution = s;
		
		if (null != this.substitution)
		{
			this.substitution = s;
		}
		else
		{
			// a missing substitution means replacing with the empty string
			this.substitution = "";
		}
	}
	
	public String getOptions()
	{
		return this.options;
	}
	
	private void setOptions(String s)
	{
		this.options = s;
		// The 'i' option matches without regard to case.
		if (null != s && 0 <= s.indexOf('i') && null != this.pattern)
			this.pattern = Pattern.compile(this.pattern.pattern(), this.pattern.flags() | Pattern.CASE_INSENSITIVE);
	}	
	
	public Pattern getPattern()
	{
		return this.pattern;
	}
	
	private void setPattern(String s)
	{
		// An empty or null pattern leaves the pattern null rather than compiling a pattern that
		// matches everywhere.
		if (s != null && ! s.equals(""))
		{
			this.pattern = Regex.createPattern(s);
		}
		else
		{
			this.pattern = null;
		}
	}
	
	private void set(String u, String s, String o)
	{
		this.setPattern(u);
		this.setSubstitution(s);
		this.setOptions(o);
	}
}
