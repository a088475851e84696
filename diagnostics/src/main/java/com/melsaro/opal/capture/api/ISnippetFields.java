package com.melsaro.opal.capture.api;

import java.util.Map;

/**
 * Main part of the IMethodSignature API.
 *
 * This interface exposes the API used by aspects to access metadata. A metadata
 * attribute represents any metadata associated with an aspect such as a 'tag'
 * field.
 */
public interface ISnippetFields {

    //====================================================================
    // Metadata Special Field  API for Aspects
    //====================================================================

	/**
	 * Returns the value of the special field with the specified name.
	 *
	 * @param name The name of the special field.
	 *
	 * @return an Object containing the Special Field value.
	 *
	 * @throws ClassCastException if the inner type is a primitive type.
	 *
	 * @see #getSpecialFieldCount() 
	 */
    Object getObjectSpecialField(String name);
    /**
     * The primitive getters read the special field by name. The overloads that take def return def
     * when there is no value for that name.
     */
    boolean getBooleanSpecialField(String name);
    byte 	getByteSpecialField(String name);
    short 	getShortSpecialField(String name);
    int 	getIntSpecialField(String name);
    long 	getLongSpecialField(String name);
    double 	getDoubleSpecialField(String name);
    float 	getFloatSpecialField(String name);
    char 	getCharSpecialField(String name);

    /**
     * The default overloads mirror the single-argument getters one for one, in the same type
     * order.
     */
    Object getObjectSpecialField(String name, Object def);
    boolean getBooleanSpecialField(String name,boolean def);
    byte 	getByteSpecialField(String name,byte def);
    short 	getShortSpecialField(String name,short def);
    int 	getIntSpecialField(String name,int def);
    long 	getLongSpecialField(String name,long def);
    double 	getDoubleSpecialField(String name,double def);
    float 	getFloatSpecialField(String name,float def);
    char 	getCharSpecialField(String name,char def);

	/**
	 * Returns the number of added special fields. It may be less or equal to 
	 * the number of declared tag fields (may be later on).
	 * 
	 * @return the number of declared special fields.
	 */
	int getSpecialFieldCount();

	/**
	 * The names of the special fields that have been added, one for each field counted by
	 * getSpecialFieldCount.
	 */
	String[] getSpecialFieldNames();

	/**
	 * Fills the caller's map with the special fields instead of returning a new one.
	 */
	void getSpecialFields(Map ret);
}
