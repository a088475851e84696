package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ProxyBootUtils 
extends BasicStreamCapture
{
	final public static String UNAVAILABLE = "NotAvailable";

	public static boolean hasPropertyExpression(String[] propertyMatch)
	{
		// A null or empty expression counts as not matched.
		if (propertyMatch == null || propertyMatch.length == 0) {
			return false;
		}
		
		//NOT TAKING INTO FULL ACCOUNT !,| and & IN COMPLEX MATCHES, SIMPLE MATCHES OKAY
		String thisProp = null;
		boolean isNot = false;
		boolean isOr = false;
		boolean hadOr = false;
		boolean isAnd = false;
		boolean isTrue = false;
		boolean anyMatch = false;
		boolean hadOrMatch = false;
		boolean andMatch = false;
		for (int i=0; i<propertyMatch.length; i++) {
			isTrue = isAnd = isOr = isNot = anyMatch = false;
			thisProp = propertyMatch[i];
			// A leading "!" negates the test: "!foo" is true when system property foo is unset.
			if (isNot = thisProp.startsWith("!")) {
				thisProp = thisProp.substring(1);
			}
			// The "|" and "&" checks look at the original element, so "!|foo" is neither and is
			// treated as an or term with name "|foo".
			if (isOr = propertyMatch[i].startsWith("|")) {
				thisProp = thisProp.substring(1);
			} else if (isAnd = propertyMatch[i].startsWith("&")) {
				thisProp = thisProp.substring(1);
			} else {
				// Same as or.
				isOr = true;
			}
			
			boolean hasProp = System.getProperty(thisProp) != null;
			// Example: ["a", "&b"] with only a set returns false at b; ["a", "c"] with only c set
			// returns true, as any or term suffices.
			isTrue = (!isNot && hasProp) || (isNot && !hasProp);
			
			if (isOr) {
				hadOr = true;
				if (isTrue) {
					hadOrMatch = true;
				}
			}
			
			// Short circuit an 'and' failure.
			if (isAnd && !isTrue) {
				return false;
			}
		}
		
		// When every term is an and term and none failed, the result is true.
		if (hadOr){
			return hadOrMatch;
		} else {
			return true;
		}
	}
	
	public static Object getAgentObject(Object param) {
		return ProbeEnvironment.getAgentObject(param);
	}
	
	public static Object getAgentObject(String agentName, Object param) {
		return ProbeEnvironment.getAgentObject(agentName, param);
	}
	
	public static Object getAgentObject(Thread handle, String agentName, Object param) {
		return ProbeEnvironment.getAgentObject(handle, agentName, param);
	}
	
	public static String getTVAppServerType() {
		return (String)ProbeEnvironment.getAgentObject(ProbeEnvironment.TV_BOOT_GATEWAY_AGENT, ProbeEnvironment.GATEWAY_PARAMETER_APP_SERVER_TYPE);
	}
	
	public static boolean setDiagAgentObject(Object param, Object val) {
		return ProbeEnvironment.setAgentObject(ProbeEnvironment.DIAG_BOOT_GATEWAY_AGENT, param, val);
	}
	
	public static Object getDiagAgentObject(Object param) {
		return ProbeEnvironment.getAgentObject(ProbeEnvironment.DIAG_BOOT_GATEWAY_AGENT, param);
	}
	
	public static boolean copyFile(String source, String dest) throws Exception
	{
		File inputFile = new File(source);
		File outputFile = new File(dest);
		File parentDir = outputFile.getParentFile();
		// The parent directory is created even when the source turns out not to exist and false is
		// returned.
		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}
		if (!inputFile.exists()) {
			return false;
		} else if (inputFile.isDirectory()) {
			outputFile.mkdirs();
			return true;
		} else {
			FileChannel srcChannel = new FileInputStream(inputFile).getChannel();
			FileChannel dstChannel = new FileOutputStream(outputFile).getChannel();
			// A single transferFrom call copies the whole file as sized at this moment; streams
			// are closed only on success.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			srcChannel.close();
			dstChannel.close();
			return true;	
		}
	}
	
	// Grab all own property names starting with the prefix (all of them if prefix is null).
	public static String[] getMatchingProperties(PropertiesUtil theProps, String prefix) {
		ArrayList propList = new ArrayList();
		Enumeration e = theProps.ownPropertyNames();
		while (e.hasMoreElements()) {
			String propName = (String)e.nextElement();
			if (prefix == null || propName.startsWith(prefix)) {
				propList.add(propName);
			}
		}
		return (String[])propList.toArray(new String[0]);
	}
	
	public static String resolveSmartProperty(PropertiesUtil prop, String propName) {
		return resolveSmartString(prop.getProperty(propName));
	}
	
	public static String resolveSmartString(String orig) {
		return resolveSmartString(orig, "\\$");
	}
	
	// Every odd token between delimiters is replaced by the system property of that name.
	public static String resolveSmartString(String orig, String delimit) {
		// Example: "x$java.home$y" splits on "$" into x, java.home, y and yields x plus that
		// property's value plus y; an unset property appends the text "null".
		if (orig == null) {
			return null;
		}
		StringBuffer propString = new StringBuffer();
		// split drops trailing empty tokens, so "a$b$" gives tokens a and b only.
		String[] tokens = orig.split(delimit);
		for (int i=0; i<tokens.length; i++) {
			if (i % 2 != 0) {
				propString.append(System.getProperty(tokens[i]));
			} else {
				propString.append(tokens[i]);
			}
		}
		return propString.toString();
	}
	
	/**
	 * Returns whether the given class has a given annotation 
	 * @param annotationName the name of the annotation
	 * @return true if the class has an annotation with given name, false otherwise
	 */
	public static boolean hasAnnotation(Class clazz, String annotationName)
	throws Exception
	{
		if (isV5) {
			Hashtable annHash = getAnnotations(clazz);
			if (annHash == null) {
				return false;
			}
			for (Iterator it = annHash.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				if (((String)entry.getKey()).equalsIgnoreCase(annotationName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the given class has an annotation entry starting with the given prefix 
	 * @param prefix the prefix of the annotation entry name
	 * @return true if the class has a matching annotation entry, false otherwise
	 */
	public static boolean hasAnnotationPrefix(Class clazz, String prefix)
	throws Exception
	{
		if (isV5) {
			Hashtable annHash = getAnnotations(clazz);
			if (annHash == null) {
				return false;
			}
			for (Iterator it = annHash.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				if (((String)entry.getKey()).startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets the annotation value of the class
	 * @param annotation the name of the annotation
	 * @param name name of the annotation attribute
	 * @return an object representing the value of the annotation 
	 */
	public static Object getAnnotation(Class clazz, String annotation, String name)
	throws Exception
	{
		if (isV5) {
			Hashtable annHash = getAnnotations(clazz);
			if (annHash != null) {
				return annHash.get(annotation + "." + name);
			}
		}
		return null;
	}
	
	/**
	 * Gets all annotation entries of the class, or null before Java 1.5
	 * @return a table of annotation entries keyed by name
	 */
	public static Hashtable getAnnotations(Class clazz)
	throws Exception
	{
		if (isV5) {
			// The helper is loaded by name only on 1.5 and later, so this class still loads on
			// older runtimes that lack annotations.
			Class helperClass = Class.forName("com.melsaro.opal.capture.jdk15.agent.ProbeCodeSnippetHelperV5");
			Method method = searchClassTreeForMethod(helperClass,"getAnnotationsForClass");
			return (Hashtable)method.invoke(null, new Object[]{clazz});
		}
		return null;
	}
	
	/**
	 * This compares version strings lexically: "1.5" and "1.8" pass, while "10" and later also
	 * pass because '1' then '0' sorts above "1.".
	 */
	public static boolean isV5 = System.getProperty("java.version").compareTo("1.5") >= 0;
	
	/**
	 * Returns a string representing all useful reflection information 
	 * of the given object's class
	 * @param instance the object to be analyzed
	 * @return a string representing all useful reflection information as well as 
	 * an object's data values
	 */
	public static String reflectClass(Object instance) throws Exception {
		// A null instance throws NullPointerException here; call the two-argument form with a
		// class to dump a class without an instance.
		return reflectClass(instance, instance.getClass());
	}
	
	public static String reflectClass(Object instance, Class origClass) throws Exception {
		StringBuffer myBuffer = new StringBuffer();
		
		Class theClass = origClass;
		if (instance != null) {
			myBuffer.append("\nDumping Instance " + instance + " which is type class: " + theClass.getName());
		}
		
		StringBuffer history = new StringBuffer();
		
		while (theClass != null && !theClass.getName().equals("java.lang.Object")) {
			if (history.length() > 0) {
				history.append("->");
			}
			history.append(theClass.getName());
			myBuffer.append("\nDumping Class " + theClass.getName() + "   HISTORY: " + history.toString());
			myBuffer.append("\n        Public: " + Modifier.isPublic(theClass.getModifiers()));
			myBuffer.append("\n   Classloader: " + (theClass.getClassLoader() == null? "Boot": theClass.getClassLoader().toString()));
			myBuffer.append("\n    SuperClass: " + (theClass.getSuperclass() != null? theClass.getSuperclass().getName(): "N/A"));
			
			Class[] interfaces = theClass.getInterfaces();
			if (interfaces != null) {
				for (int i=0; i<interfaces.length; i++) {
					// Interfaces have no superclass, so this inner loop prints each interface
					// once.
					for (Class myClass=interfaces[i]; myClass != null; myClass = myClass.getSuperclass()) {
						myBuffer.append("\n   Interface: " + myClass.getName());
					}
				}
			}
			
			if (isV5) {
				Class helperClass = Class.forName("com.melsaro.opal.capture.jdk15.agent.ProbeCodeSnippetHelperV5");
				Method method = searchClassTreeForMethod(helperClass,"getAnnotationsForClass");
				Hashtable annotations = (Hashtable)method.invoke(null, new Object[]{theClass});
				if (annotations != null) {
					for (Iterator it = annotations.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry entry = (Map.Entry)it.next();
				  
						myBuffer.append("\n   Annotation Value: " + entry.getKey() + ": " + annotations.get(entry.getKey()) );
					}
				}
			}
			
			ArrayList totalList = new ArrayList();
			Field[] declaredFields = theClass.getDeclaredFields();
			for (int i=0; i<declaredFields.length; i++) {
				totalList.add(declaredFields[i]);
			}
			Field[] fields = (Field[])totalList.toArray(new Field[0]);
			for (int i=0; i<fields.length; i++) {
				myBuffer.append("\nField: " + fields[i].toString());
				if (instance != null) {
					myBuffer.append(" Value: "+getFieldValueSearch(instance, fields[i]));
				}
			}
			totalList.clear();
			
			Method[] declaredMethods = theClass.getDeclaredMethods();
			for (int i=0; i<declaredMethods.length; i++) {
				totalList.add(declaredMethods[i]);
			}
			Method[] methods = (Method[])totalList.toArray(new Method[0]);
			
			myBuffer.append("\n\n");
			for (int i=0; i<methods.length; i++) {
				// Only methods whose names start with "get" are invoked; these are called even if
				// they take arguments, which then shows NotAvailable.
				if (methods[i].getName().startsWith("get") && instance != null) {
					myBuffer.append("\nMethod: " + methods[i].toString() + " Value: "+getNoArgMethodValueSearch(instance, methods[i]));
				} else {
					myBuffer.append("\nMethod: " + methods[i].toString() + " Value: "+"N/A");
				}
			}
			
			theClass=theClass.getSuperclass();
		}
		
		return myBuffer.toString();
	}
	
	public static Object getFieldValueSearch(Object instance, Class clazz, String fieldName) {
		Field field = searchClassTreeForField(clazz, fieldName);
		return getFieldValueSearch(instance, field);
	}
	
	/**
	 * Reads a Field's value, fixing accessible problems; returns UNAVAILABLE on failure
	 */
	public static Object getFieldValueSearch(Object instance, Field field)
	{
		try {
			Object retObject = null;
			if (field != null) {
				// Failures, including access denial and a wrong instance type, turn into the
				// UNAVAILABLE marker instead of an exception.
				field.setAccessible(true);
				retObject = field.get(instance);
			}
			return retObject;
		} catch (Exception e) {
			return UNAVAILABLE;
		}
	}
	
	/**
	 * Runs getValue() on a NoArgsMethod, with class hierarchy traversal and accessibility correction
	 */
	public static Object getNoArgMethodValueSearch(Object instance, Class clazz, String methodName) {
		Method method = searchClassTreeForMethod(clazz, methodName);
		return getNoArgMethodValueSearch(instance, method);
	}
	
	public static Object getNoArgMethodValueSearch(Object instance, Method method) {
		try {
			Object retObject = null;
			if (method != null) {
				method.setAccessible(true);
				retObject = method.invoke(instance);
			}
			return retObject;
		} catch (Exception e) {
			return UNAVAILABLE;
		}
	}
	
	public static class ReflectCacheLookupInfo {
		public Object item;
		public ReflectCacheLookupInfo(Object inItem) {
			item = inItem;
		}
	}
	
	public static HashMap fieldHash = new HashMap();
	public static HashMap methodHash = new HashMap();
	
	// Lookups are cached by member name plus class name, including misses; the caches are never cleared.
	public static Field searchClassTreeForField(Class theClass, String inName) {
		// The key is name plus class name without a separator, so "ab"+"C" and "a"+"bC" share one
		// entry.
		String key = inName + theClass.getName();
		ReflectCacheLookupInfo cacheInfo = (ReflectCacheLookupInfo)fieldHash.get(key);
		// A cached miss is stored as a holder with a null item, so a failed lookup is not
		// repeated.
		if (cacheInfo != null) {
			return (Field)cacheInfo.item;
		}
		
		Field returnField = null;
		while (theClass != null) {
			Field[] fields = theClass.getDeclaredFields();
			for (int i=0; i<fields.length; i++) {
				// Matching ignores case and takes the first hit, walking from the class up to its
				// superclasses.
				if (fields[i].getName().equalsIgnoreCase(inName)) {
					returnField = fields[i];
					break;
				}
			}
			if (returnField != null) {
				break;
			}
			theClass = theClass.getSuperclass();
		}
		// These caches are plain HashMaps with no locking; concurrent callers can race on them.
		fieldHash.put(key, new ReflectCacheLookupInfo(returnField));
		return returnField;
	}
	
	public static Method searchClassTreeForMethod(Class theClass, String inName) {
		String key = inName + theClass.getName();
		ReflectCacheLookupInfo cacheInfo = (ReflectCacheLookupInfo)methodHash.get(key);
		if (cacheInfo != null) {
			return (Method)cacheInfo.item;
		}
		
		Method returnMethod = null;
		while (theClass != null) {
			Method[] methods = theClass.getDeclaredMethods();
			for (int i=0; i<methods.length; i++) {
				if (methods[i].getName().equalsIgnoreCase(inName)) {
					returnMethod = methods[i];
					break;
				}
			}
			if (returnMethod != null) {
				break;
			}
			theClass = theClass.getSuperclass();
		}
		methodHash.put(key, new ReflectCacheLookupInfo(returnMethod));
		return returnMethod;
	}
	
	// We can pass in a set of different resolve properties, if we resolve
	// anything other than null, return the "first" resolve
	public static Object getReflectionObject(boolean doDump, Object instance, String[] resolveProps) throws Exception {
		Object origInstance = instance;
		if (resolveProps != null) {
			for (int i=0; i<resolveProps.length; i++) {
				instance = getReflectionObject(origInstance, resolveProps[i]);
				if (instance != null) {
					return instance;
				}
			}
		}
		
		if (doDump) {
			System.out.println("**** DUMPING CLASS: " + reflectClass(origInstance));
		}
		return null;
	}
	
	// Follows a dotted path of fields and no-arg methods ("name()") from the instance.
	public static Object getReflectionObject(Object instance, String resolveProp) throws Exception {
		// Example: "conn.getUrl()" reads field conn, then invokes getUrl() on its value; each step
		// searches the current value's runtime class.
		String[] args = resolveProp.split("\\.");
		for (int index = 0; index < args.length; index++) {
			if (args[index].endsWith("()")) {
				instance = 
				  getNoArgMethodValueSearch(
				    instance, 
				    instance.getClass(), 
				    args[index].substring(0,args[index].length()-2)
				  );
			} else {
				instance = 
				  getFieldValueSearch(
				    instance, 
				    instance.getClass(), 
				    args[index]);
			}
			
			// Both null and the UNAVAILABLE marker stop the walk and resolve to null, so the
			// next resolve property can be tried.
			if (instance == null || (instance instanceof String && ((String)instance).equals(UNAVAILABLE))) {
				return null;
			}
		}
		return instance;
	}
}
