package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Loggers;

/**
	Contains one or more regular expressions for searches and replacements.
**/
public class PatternReplacement 
{
    protected PatternSubstitution patSubs[] = null;

	/**
		Creates a pattern/replacement operation initialized with the array of
		operation strings.  The operation string syntax is as follows:
	
		s/<pattern>/<replacement>/<options>
	
		example:
	
		s/^alpha$/beta/gi
	
		The only required part is /<pattern>/.  The default for the replacement
		string is the empty string, and the default for the options is no
		options. 
	*/
	public PatternReplacement(String[] operations) 
	{
	    // Entries that fail to parse stay in the array with a null pattern; replace then passes
	    // them to Regex.
	    int size = operations.length;
		patSubs = new PatternSubstitution[size];

        for(int i = 0; i < size; i++) {
    		patSubs[i] = new PatternSubstitution(operations[i]);
        }
	}

	public PatternReplacement()
	{
	}

	/**
	 * Applies every substitution in array order, each on the previous result. A null patSubs
	 * returns the input unchanged.
	 */
	public String replace(String string)
	{
		if(null != this.patSubs)
		{
	        for (PatternSubstitution patSub : this.patSubs)
	        {
                if (null != patSub) 
                {
                    try 
                    {
                        string = Regex.replaceAll(string, patSub.getPattern(), patSub.getSubstitution());
                    }
                    catch (IllegalArgumentException e)
                    {
                        Loggers.COMMON.severe("Regex Error: Input [" + string + "] pattern [" +
                                                 patSub.getPattern() + "] sub [" + patSub.getSubstitution() + ']', e);
                    }
                }
	        }
		}
		
		return string;
	}
}
