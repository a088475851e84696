package com.melsaro.diagnostics.client.datasource.builder;

/**
 * Both fields are final and checked for null in the constructor, so apply, equals and hashCode use
 * them without null checks.
 */
public class Filter
{
	private final Attribute attribute;
	private final Function function;

	/**
	 * Filter to be used with DataModelBuilder.
	 * @param attribute attribute to base the filter on.
	 * @param function function to apply to the filter.
	 * @throws NullPointerException if passed in param is null.
	 */
	public Filter(Attribute attribute, Function function)
	{
		if (attribute == null)
		{
			throw new NullPointerException();
		}
		if (function == null)
		{
			throw new NullPointerException();
		}

		this.attribute = attribute;
		this.function = function;
	}

	/**
	 * Method to apply the filter.
	 * @return result of applying function to {@link #attribute}.
	 */
	public String apply()
	{
		// toString returns the same string, so a FilterSet prints each filter in this applied
		// form.
		return function.apply(attribute);
	}

	/**
	 * Retrieve the attribute used by this filter.
	 * @return attribute
	 */
	public Attribute getAttribute()
	{
		return attribute;
	}

	/**
	 * Retrieve the function used by this filter.
	 * @return function
	 */
	public Function getFunction()
	{
		return function;
	}

	/**
	 * Verifies that the {@link #attribute attributes} and {@link #function functions} for the two filters are equal.
	 * @param obj filter to compare.
	 * @return true if the specified object is equal to this filter.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		boolean isEqual = false;
		if (obj instanceof Filter)
		{
			// instanceof is false for null, so a null argument yields false here.
			isEqual = attribute.equals(((Filter)obj).attribute) &&
					function.equals(((Filter)obj).function);
		}
		return isEqual;
	}

	/**
	 * Returns a hash code value for this filter.
	 * @return a hash code value for this filter.
	 */
	@Override
	public int hashCode()
	{
		int result;
		result = attribute.hashCode();
		// Multiplying by 29 before adding makes the hash depend on order. It stays consistent with
		// equals because both use exactly attribute and function.
		result = 29 * result + function.hashCode();
		return result;
	}

	/**
	 * The toString method returns the result of {@link #apply()}.
	 * @return result of {@link #apply()}
	 */
	public String toString()
	{
		return apply();

	}
}
