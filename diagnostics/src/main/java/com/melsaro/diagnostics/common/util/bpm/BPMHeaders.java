package com.melsaro.diagnostics.common.util.bpm;

/**
 * Encode and decode the BPM information: the names and cmdb.ids of
 * the BT, the BA and the BTF.
 *
 */
/*
 * a BT can be identified using either just its name or using the combination of its
 * name and the cmdb.id. In the later case, the cmdb.id is prepended to the name and they
 * are separated by the ':' character.
 */

public class BPMHeaders {

	/**
	 * A cmdb.id is exactly 32 hex chars; with the ':' separator the prefix takes 33 chars.
	 */
	protected static final int CMDBID_LENGTH = 32;
	protected static final int CMDBID_AND_SEPARATOR_LENGTH = CMDBID_LENGTH+1;
	public static final char CMDBID_NAME_SEPARATOR = ':';

	public static final char BA_BTF_SEPARATOR = ';';
	public static final char NAME_ESCAPE_CHAR = '\\';	// used to escape the BA/BTF separator and itself in names

// BA;BTF

	// ************ BT ************

	public static class BTInfo {
		public String btCmdbId;
		public String bt;
	}

	/**
	 * Encode a Business Transaction's name and cmdb.id for use in the response header.
	 * @param btCmdbId the cmdb.id of the BT as a String
	 * @param bt the name of the BT
	 * @return the String representation of the BT data to be used in the response header.
	 */
	public static String encodeBT(String btCmdbId, String bt) {
		return encodeIdAndName(btCmdbId, bt);
	}

	/**
	 * Encode an object's name and cmdb.id in the combined format for use in the response header.
	 * @param cmdbId the cmdb.id of the object as a String
	 * @param name the name of the object
	 * @return the String representation of the object's name and cmdb.id to be used in the response header.
	 */
	public static String encodeIdAndName(String cmdbId, String name) {
		if (cmdbId != null) {
			// A null name gives the text "null" after the separator; a null id gives the name
			// alone.
			return cmdbId + CMDBID_NAME_SEPARATOR + name;
		} else {
			return name;
		}
	}

	/**
	 * Decode a BT name that may be prefixed with its cmdb.id.
	 * If no valid hexadecimal cmdb.id prefix is found, the whole string is the BT name.
	 * 
	 * @param s the encoded BT string
	 * @return a BTInfo instance decoded from the string
	 */
	public static BTInfo decodeBT(String s) {
		BTInfo ret = new BTInfo();

	    // Strings shorter than 33 chars cannot carry an id prefix and are taken whole as the name.
	    if (s.length() < CMDBID_AND_SEPARATOR_LENGTH) {
	        ret.bt = s;
	        return ret;
	    }

	    int pos = s.indexOf(CMDBID_NAME_SEPARATOR);

	    // The first ':' must sit at index 32; names with an earlier ':' are kept whole.
	    if ((pos == -1) || (pos != CMDBID_LENGTH))
	    {
	        ret.bt = s;
	        return ret;
	    }

	    ret.btCmdbId = s.substring(0,CMDBID_LENGTH);
	    ret.bt = s.substring(CMDBID_AND_SEPARATOR_LENGTH);

	    for (int i = 0; i < ret.btCmdbId.length(); i++)
	    {
	        // Any non-hex char in the prefix means it is not an id, so the whole string falls back
	        // to the name.
	        int digit = Character.digit((int)ret.btCmdbId.charAt(i), 16);
	        if (digit < 0)
	        {
	            ret.btCmdbId = null;
	            ret.bt = s;
	            return ret;
	        }
	    }

		// Never returns null; a null input throws NullPointerException from s.length().
		return ret;
	}

	/**
	 * Decode a String representation of the object name with cmdb.id back to its separate parts.
	 * @param s the String representation
	 * @return a String array. The cmdb.id is the first member, the object's name is the second.
	 */
	public static String[] decodeIdAndName(String s) {
		String [] ret = new String[2];

		try {
			// Does no separator or hex check; the char at index 32 is dropped whatever it is.
			// Returns null if s is too short or null.
			ret[0] = s.substring(0, CMDBID_LENGTH);
			ret[1] = s.substring(CMDBID_AND_SEPARATOR_LENGTH);
			return ret;
		} catch (Throwable t) {
			return null;
		}
	}

	// ************ BA;BTF ************

	/**
	 * Encode a BA's name and cmdb.id and a BTF's name and cmdb.id for use in the response header
	 * @param baCmdbId the cmdb.id of the BA as a String
	 * @param ba the name of the BA
	 * @param btfCmdbId the cmdb.id of the BTF as a String
	 * @param btf the name of the BTF
	 * @return the String representation of the BA and BTF's cmdb.ids and names to be used in the response header
	 */
	public static String encodeBAAndBTF(String baCmdbId, String ba, String btfCmdbId, String btf) {
		// Sized for the unescaped text; escapes may grow the buffer. Ids are written raw, so they
		// must not hold ';' or '\'.
		StringBuffer sb = new StringBuffer(baCmdbId.length()+1+ba.length()+1+btfCmdbId.length()+1+btf.length());

		sb.append(baCmdbId);
		sb.append(CMDBID_NAME_SEPARATOR);
		encodeName(ba, sb);
		sb.append(BA_BTF_SEPARATOR);
		sb.append(btfCmdbId);
		sb.append(CMDBID_NAME_SEPARATOR);
		encodeName(btf, sb);

		return sb.toString();
	}

	private static void encodeName(String name, StringBuffer dest) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);

			// Escaping '\' as well as ';' lets the decoder read every char after an escape
			// literally, e.g. a;b becomes a\;b.
			if (c == NAME_ESCAPE_CHAR) {
	    		dest.append(NAME_ESCAPE_CHAR);
	    		dest.append(NAME_ESCAPE_CHAR);
			} else if (c == BA_BTF_SEPARATOR) {
	    		dest.append(NAME_ESCAPE_CHAR);
	    		dest.append(BA_BTF_SEPARATOR);
			} else {
				dest.append(c);
			}
		}
	}

	public static class BABTFInfo {
		public String baCmdbId;
		public String ba;
		public String btfCmdbId;
		public String btf;

		public void dump() {
			System.out.println(baCmdbId);
			System.out.println(ba);
			System.out.println(btfCmdbId);
			System.out.println(btf);
		}
	}

	/**
	 * Decode the BA and BTF names and cmdb.ids from the combined format
	 * produced by encodeBAAndBTF.
	 * 
	 * @param s the encoded string
	 * @return a BABTFInfo instance decoded from the string, or null if it cannot be decoded
	 */
	public static BABTFInfo decodeBAAndBTF(String s) {
		if ((s == null) || (s.length() < CMDBID_AND_SEPARATOR_LENGTH)) {
			return null;
		}

		BABTFInfo info = new BABTFInfo();

		// The BA id is taken as the first 32 chars without checking for hex or for ':' at index
		// 32.
		info.baCmdbId = s.substring(0, CMDBID_LENGTH);
		info.ba = null;
		info.btfCmdbId = null;
		info.btf = null;

		StringBuffer sb = new StringBuffer(64);	// reasonable defaults to start with
		final int STATE_APPEND_BA = 0;
		final int STATE_SKIP_BA = 1;
		final int STATE_BA_BTF_SEP = 2;
		final int STATE_APPEND_BTF = 3;
		final int STATE_SKIP_BTF = 4;
		int currState = STATE_APPEND_BA;

		for (int i = CMDBID_AND_SEPARATOR_LENGTH; i < s.length(); i++) {
			char c = s.charAt(i);

			switch (currState) {
    		case STATE_APPEND_BA:
	    		if (c == NAME_ESCAPE_CHAR) {
	    			currState = STATE_SKIP_BA;
	    		} else if (c == BA_BTF_SEPARATOR) {
	    			currState = STATE_BA_BTF_SEP;
	    		} else {
	    			sb.append(c);
	    		}
	    		break;
    		case STATE_SKIP_BA:
    			// we need to get past the escape
    			sb.append(c);
    			currState = STATE_APPEND_BA;
    			break;
			case STATE_BA_BTF_SEP: {
	    		info.ba = sb.toString();
	    		sb.setLength(0);
				// we need to save the BTF's cmdbid
				if (i+CMDBID_LENGTH > s.length()) {
					return null;
				}
				info.btfCmdbId = s.substring(i,i+CMDBID_LENGTH);
				i+=CMDBID_LENGTH;
				currState = STATE_APPEND_BTF;
			} break;
    		case STATE_APPEND_BTF:
	    		if (c == NAME_ESCAPE_CHAR) {
	    			currState = STATE_SKIP_BTF;
	    		} else {
	    			// In the BTF name, ';' is no longer a separator and is appended as text.
	    			sb.append(c);
	    		}
	    		break;
    		case STATE_SKIP_BTF:
    			// we need to get past the escape
    			sb.append(c);
    			currState = STATE_APPEND_BTF;
    			break;
   			default:
    				// do nothing...
    				break;
			}
		}

		// Ending in any other state means no ';' was found, or the input ended after an escape or
		// just after the ';'.
		if (currState != STATE_APPEND_BTF) {
			// there was not a BA_BTF separator char
			return null;
		}
		if (sb.length() == 0) {
			// BTF name was empty
			return null;
		}
		info.btf = sb.toString();
		return info;
	}

	public static class BPMInfo {
		// BT
		public String btCmdbId;
		public String bt;
		// BA
		public String baCmdbId;
		public String ba;
		// BTF
		public String btfCmdbId;
		public String btf;

		public BPMInfo(BTInfo btInfo, BABTFInfo babtfInfo) {
			btCmdbId = btInfo.btCmdbId;
			bt = btInfo.bt;
			baCmdbId = babtfInfo.baCmdbId;
			ba = babtfInfo.ba;
			btfCmdbId = babtfInfo.btfCmdbId;
			btf = babtfInfo.btf;
		}

		public void dump() {
			System.out.println(btCmdbId);
			System.out.println(bt);
			System.out.println(baCmdbId);
			System.out.println(ba);
			System.out.println(btfCmdbId);
			System.out.println(btf);
		}
	}

	public static BPMInfo decodeBPMInfo(String encodedTxnName, String encodedProfileName) {
		if ((encodedTxnName == null) || (encodedProfileName == null)) {
			return null;
		}

		BTInfo btInfo = BPMHeaders.decodeBT(encodedTxnName);
		// decodeBT never returns null, so only the BA/BTF part can make this method return null.
		if (btInfo == null) {
			return null;
		}
		BABTFInfo babtfInfo = BPMHeaders.decodeBAAndBTF(encodedProfileName);
		if (babtfInfo == null) {
			return null;
		}
		return new BPMInfo(btInfo, babtfInfo);
	}


}
