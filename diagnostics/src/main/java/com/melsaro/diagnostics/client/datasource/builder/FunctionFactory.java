package com.melsaro.diagnostics.client.datasource.builder;

/**
 * Factory to retrieve {@code Function Functions} for {@code Filters}.
 * The {@code Functions} include equals, contains, matches, startsWith and endsWith.
 */
public final class FunctionFactory
{
	// don't allow instances
	private FunctionFactory()
	{
	}

	/**
	 * Created lazily and guarded by the class lock of the static synchronized getters. Read these
	 * fields only inside those methods.
	 */
	private static EqualsFunction equals;
	private static ContainsFunction contains;
	private static MatchesFunction matches;
	private static StartsWithFunction startsWith;
	private static EndsWithFunction endsWith;


    /**
	 * Returns equals function to be used with {@code Filters}.
	 * This {@code Function} will ensure attribute values are exactly the same as the one
	 * specified in the {@code Filter}.
	 * @return the equals function.
	 */
	public static synchronized Function getEqualsInstance()
	{
		// The check and the assignment run under the lock, so every call returns the same single
		// instance even across threads.
		if (null == equals)
		{
			equals = new EqualsFunction();
		}
		return equals;
	}

	/**
	 * Returns contains function to be used with {@code Filters}.
	 * This {@code Function} will ensure attribute values contain the one specified in the
	 * {@code Filter}.
	 * @return the contains function.
	 */
	public static synchronized Function getContainsInstance()
	{
		if (null == contains)
		{
			contains = new ContainsFunction();
		}
		return contains;
	}

	/**
	 * Returns matches function to be used with {@code Filters}.
	 * This {@code Function} will use matches as defined in the java.lang.String java doc. The
	 * attribute values matching rules is the one specified in the {@code Filter}.
	 * @return the matches function.
	 */
	public static synchronized Function getMatchesInstance()
	{
		if (null == matches)
		{
			matches = new MatchesFunction();
		}
		return matches;
	}

	/**
	 * Returns startsWith function to be used with {@code Filters}.
	 * This {@code Function} will ensure attribute values start with the one specified in the
	 * {@code Filter}.
	 * @return the startsWith function.
	 */
	public static synchronized Function getStartsWithInstance()
	{
		if (null == startsWith)
		{
			startsWith = new StartsWithFunction();
		}
		return startsWith;
	}

	/**
	 * Returns endsWith function to be used with {@code Filters}.
	 * This {@code Function} will ensure attribute values end with the one specified in the
	 * {@code Filter}.
	 * @return the endsWith function.
	 */
	public static synchronized Function getEndsWithInstance()
	{
		if (null == endsWith)
		{
			endsWith = new EndsWithFunction();
		}
		return endsWith;
	}

	/**
	 * Function that returns whether the attribute value equals the one specified in the
	 * {@code Filter}.
	 */
	private static class EqualsFunction extends Function
	{

		/** Default constructor. */
		public EqualsFunction()
		{
			// These subclasses add nothing but the name passed to the Function constructor.
			super("equals");
		}
	}

	/**
	 * Function that returns whether the attribute value contains the one specified in the
	 * {@code Filter}.
	 */
	private static class ContainsFunction extends Function
	{
		/** Default constructor. */
		public ContainsFunction()
		{
			// Same pattern: only the name passed to Function sets this kind apart.
			super("contains");
		}
	}

	/**
	 * Function that returns whether the attribute value matches the one specified in the
	 * {@code Filter}.
	 */
	private static class MatchesFunction extends Function
	{
		/** Default constructor. */
		public MatchesFunction()
		{
			super("matches");
		}
	}

    /**
     * Function that returns whether the attribute value starts with the one
     * specified in the {@code Filter}.
     */
    private static class StartsWithFunction extends Function
	{
		/** Default constructor. */
		public StartsWithFunction()
		{
			// The name is all lower case, unlike the method name getStartsWithInstance.
			super("startswith");
		}
	}

    /**
     * Function that returns whether the attribute value ends with the one
     * specified in the {@code Filter}.
     */
    private static class EndsWithFunction extends Function
	{
		/** Default constructor. */
		public EndsWithFunction()
		{
			// The name is all lower case, unlike the method name getEndsWithInstance.
			super("endswith");
		}
	}
}
