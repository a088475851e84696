package com.melsaro.diagnostics.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Some helper functions that make life easier using JavaMail.
 */
public class JavaMailHelper
{
	/**
	 * Make a private constructor to prevent instantiation.
	 */
	private JavaMailHelper()
	{ }
	
	/**
	 * Do some simple validation of an email address.
	 * @param emailAddress String email address.
	 * @return boolean true if valid address; otherwise false.
	 */
	public static boolean isValidAddress(String emailAddress)
	{
		if (emailAddress == null)
			return false;
		// This cheap check rejects addresses without "@" before JavaMail parsing, which on its own
		// would accept a bare local name.
		if (! emailAddress.contains("@"))
			return false;

		try
		{
			// The address must look like a email address.
			InternetAddress emailAddr = new InternetAddress(emailAddress );
			emailAddr.validate();
			return true;
		}
		catch(AddressException e)
		{
			return false;
		}
	}

	/**
	 * @param addressList String comma delimited list of email addresses.
	 * @return boolean true if a valid comma delimited list of email addresses;
	 * otherwise false.
	 */
	public static boolean isValidAddressList(String addressList)
	{
		// A null list throws NullPointerException. Empty tokens are skipped by StringTokenizer, so
		// "" or "," counts as valid.
		StringTokenizer st = new StringTokenizer(addressList, ",");
		while(st.hasMoreTokens())
		{
			String address = st.nextToken().trim();
			if (! isValidAddress(address))
				return false;
		}
		return true;
	}

	/**
	 * Parses a comma-separated email address list and throws an address exception if one address is invalid.  
	 * @param csvAddresses a comma-separated list of email addresses.
	 * @return the non-empty addresses of the list.
	 * @throws AddressException if an address is invalid.  
	 */
	public static Collection<String> parseAddressList(String csvAddresses) throws AddressException
	{
		List<String> addressList = new ArrayList<String>();
		String addresses[] = csvAddresses.split("\\s*,\\s*");
		for (String address : addresses)
		{
			// Empty entries, such as those from a trailing comma, are skipped rather than
			// rejected.
			if (0 < address.length())
			{
				if (! JavaMailHelper.isValidAddress(address))
				{
					throw new AddressException(address);
				}
				addressList.add(address);
			}
		}
		return addressList;
	}
}
