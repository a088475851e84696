package talvinex;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Vector;

/** Utilities dealing with typed method signatures, as represented by
    java.lang.reflect.Method, or in JVM .class descriptor format.
    <p>
*/
public class Signature {

    String        sig;
    ClassLoader   cloader;

    public Signature(String sig, ClassLoader cloader) {
	this.sig = sig;
	this.cloader = cloader;
    }

    /** Get the string of arguments, as a concatenation of arguments 
	types. If no arguments, return an empty string.
	<p>
	Example:
	getArgumentsAsString("(IZLSuperMan;)V");
	would return "IZLSuperMan;".
    */
    public String getArgumentsAsString() {
	// Assumes sig begins with '(' and contains ')'; example "(IZ)V" gives "IZ".
	return sig.substring(1, sig.indexOf(")"));
    }


    /** Get the string corresponding to the JVM signature of 
	the return type of this method.  
	<p>
	Example:
	getReturnTypeAsString("(IZLSuperMan;)V") would return "V".
    */
    public String getReturnTypeAsString() {
	return sig.substring(sig.indexOf(")")+1);
    }


    /** If the <i>i</i>th argument of this method signature is a primitive
	type, then return the name of the associated
	wrapper Class. Otherwise, return null.
    */
    public String getArgumentWrapperClass(int i) {
	String arg = getArgument(i);
	
	// Only the first character is tested, so any array or class type gives null.
	switch(arg.charAt(0)) {
	case 'Z'  : return "java.lang.Boolean"; //boolean
	case 'B'  : return "java.lang.Byte"; //byte
	case 'C'  : return "java.lang.Character"; //char
	case 'S'  : return "java.lang.Short"; //short
	case 'I'  : return "java.lang.Integer"; //int    
	case 'J'  : return "java.lang.Long"; //long
	case 'F'  : return "java.lang.Float"; //float
	case 'D'  : return "java.lang.Double"; //double
	case 'L'  : return null;
	case '['  : return null;
	default   : System.out.println("Signature."+
				       "getArgumentWrapperClass(): "+
				       "Unknown type ("+
				       arg + ")");
	    return null;
	}
    }


    /** Return the verbal long representation of argument argNum. 
	@param argNum number of the argument
    */
    public String getVerbalArgument(int argNum) {
	return getVerbal(getArgument(argNum));
    }


    /** Return the verbal long representation of the return type. */
    public String getVerbalReturnType() {
	return getVerbal(getReturnTypeAsString());
    }


    /** If the return type of this method signature is primitive,
	return the name of the associated wrapper Class. If the return
	type is void, an object or an array type, return null.
    */
    public String getReturnTypeWrapperClass() {
	String arg = getReturnTypeAsString();

	switch(arg.charAt(0)) {
	case 'Z'  : return "java.lang.Boolean"; //boolean
	case 'B'  : return "java.lang.Byte"; //byte
	case 'C'  : return "java.lang.Character"; //char
	case 'S'  : return "java.lang.Short"; //short
	case 'I'  : return "java.lang.Integer"; //int    
	case 'J'  : return "java.lang.Long"; //long
	case 'F'  : return "java.lang.Float"; //float
	case 'D'  : return "java.lang.Double"; //double
	case 'V'  : return null;
	case 'L'  : return null;
	case '['  : return null;
	default   : System.out.println("Signature."+
				       "getReturnTypeWrapperClass(): "+
				       "Unknown type ("+
				       arg + ")");
	    return null;
	}

    }


    /** Return true if the return type of this method signature is void */
    public boolean isReturnTypeVoid() {
	return getReturnTypeAsString().charAt(0) == 'V';
    }


    /** Tells whether the return type is a primitive type */
    public boolean isReturnTypePrimitive() {
	// Void counts as non-primitive here, because the wrapper lookup returns null for 'V'.
	return getReturnTypeWrapperClass() != null;
    }


    /** Return the number of args of this method signature */
    public int argumentsCount() {
	// Re-parses the signature on every call, as getArgument does.
	return getArgumentsAsSignatures().length;
    }

   
    /** Return the <i>num</i>th argument as a JVM signature */
    public String getArgument(int num) {
	return getArgumentsAsSignatures()[num];
    }


    /** Check whether the method signature is a validly formatted
	signature */
    public void checkValidity() {
	// parsing the arguments throws ClassFormatError on an invalid signature
	getArgumentsAsSignatures();
    }


    /** Parse the arguments string of any of valid JVM's signature and
	return as array of strings of the individual arguments. <br>
	Examples:
	<ul>
	<li>arguments "" return the array A of size 0.
	<li>arguments "BIJ" return the array A = { "B", "I", "J" }. 
	</ul>
    */
    public String [] getArgumentsAsSignatures() {
	return getArgsStringArray(getArgumentsAsString());
    }


    /** Return an array of Java classes corresponding to the arguments
	of this method signature, resolved with this signature's class loader.
    */
    public Class[] getArgumentsAsClasses () {
	String[]  args = getArgumentsAsSignatures();
	Class[] cl = new Class[ args.length ];
	
	for (int i=0; i < args.length; i++) {
	    cl[ i ]  = 
		signature2class( args[i],  cloader );
	}
	return cl;
    }


    /** Similar to getReturnTypeAsString() but return corresponding Java Class. */
    public Class getReturnTypeAsClass() {
	return signature2class( getReturnTypeAsString(), cloader);
    }


   /** Accept a list of parameters signature string and return 
	an array of Strings of the respective arguments. 

        Example of valid strings include 
			
	""                   -- empty string => 0 arg
	"B"                  -- simple type => 1 arg
	"Ljava/lang/Object;" -- Reference type => 1 arg
	"[I[[D"              -- Array types => 2 args */
    public static String [] getArgsStringArray(String argSig) {
	Vector v = new Vector();
 
	// Advances by each argument's length; example "[I[[D" yields "[I", then "[[D".
	for(int i = 0; i < argSig.length();) {
	    String theArg = getNextArgument(argSig.substring(i));
	    if (theArg == null)
		throw new ClassFormatError("Invalid signature: '(" + 
					   argSig + ")'");
	    else
		i += theArg.length();
		// Only the increment is governed by the else; adding the element is unconditional, which
		// is fine because the other branch throws.
		v.addElement(theArg);
	    }
 
	// Create a string array and return it
	String [] a = new String[v.size()];
	for(int i = 0; i < v.size(); i++)
	    a[i] = (String) v.elementAt(i);
 
	return a;
    }


    /** Parse the input string and return the first argument that it
	describes, or null if it isn't a valid argument signature. */
    public static String getNextArgument(String sig) {
	if(sig.length() == 0) return null; // no argument to parse
	switch(sig.charAt(0)) {
	case 'Z'  : case 'B'  : case 'C'  : case 'S' : // primitive types
	case 'I'  : case 'J'  : case 'F'  : case 'D' :
	    return sig.substring(0, 1);

	case 'L'  :	// must view a reference as an opaque blob
	    {
		int p = sig.indexOf(';');
		// Requires at least one name character between 'L' and ';', so "L;" is rejected.
		if(p < 2) return null; // no ending tag
		return sig.substring(0, p + 1);
	    }
	case '['  :     //
	    {
		if (sig.length() == 1) return null; // no element type

		// Recursion handles nesting: "[[I" gives "[" + "[I".
		String rest = getNextArgument(sig.substring(1));
		return (rest != null) ? "[" + rest : null;
	    }
	default :     return null;
	}
    }


    /** Return a verbal, long description of a single type signature. 
	<br>
	Example: "J" returns "long", "[I" returns "int[]".
	If type signature unknown, return <i>x</i> unchanged. */
    public static String getVerbal(String x) {
	if (x == null)
	    return "null";

	// An empty string throws here; only null is handled.
	switch(x.charAt(0)) {

	case 'Z'  : return "boolean";
	case 'B'  : return "byte";
	case 'C'  : return "char";
	case 'S'  : return "short";
	case 'I'  : return "int";
	case 'J'  : return "long";    
	case 'F'  : return "float";
	case 'D'  : return "double";
	case 'V'  : return "void";
	case '['  : return getVerbal(x.substring(1)) + "[]";
	case 'L'  :
	    // Drops the leading 'L' and trailing ';': "Ljava/lang/String;" gives "java.lang.String".
	    return x.substring(1,x.length()-1).replace('/','.');
	default   : return x;
	}
    }


    /** Actually a method signature should have both arguments and
	return type.
	Takes a medium size method signature and return the corresponding 
	more verbal, long string. 
   	<br>
	Example: "(JI)S" returns "short(long,int)"
    */
    public static String toVerbalSig(String s) {
	// The return type is verbalised before the parentheses: "(JI)S" gives "short(long,int)".
	String rt  = s.substring(s.indexOf(")")+1);
	String[] parr = getArgsStringArray(s.substring(1, s.indexOf(")")));

	StringBuffer sb = new StringBuffer();
	sb.append(getVerbal(rt) + "(");
	for(int i = 0; i < parr.length; i++) {
	    sb.append(getVerbal(parr[i]));
	    if (i < parr.length - 1) sb.append(",");
	}
	sb.append(")");
	return sb.toString();
    }


    /** Just an alias for Class.getName(). For arrays, its semantics
	may be slightly different. On the other hand, this
	semantics is easy to remember: it provides the Java
	<i>name</i> of an Object. In particular, passing in the
	<i>name</i> should not alter it! */
    public static String JavaFormat(Object o) {
	return JavaFormat(o.getClass().getName());
    }


    /** Tests whether s[0] == '[', if yes return the long name
	representation of s. Otherwise, simply returns s.
	<ul>
	<li>"[I" gets turned into "int[]"
	<li>"[[Z" gets turned into "boolean[][]"
	<li>"[Ljava.lang.Object;" gets turned into "java.lang.Object[]"
	<li>"java.lang.Object" gets returned unchanged
	</ul>
    */
    public static String JavaFormat(String s) {
	// Class names of arrays, like "[Ljava.lang.Object;", already match descriptor form, which
	// getVerbal unwraps.
	if (s.charAt(0) == '[') return getVerbal(s);
	else return s;
    }


    /** Returns the JVM signature of the given Java class.
	<br>
	Example: String.class gives the string "Ljava/lang/String;"
	If the class is unknown, return <i>null</i>.
    */
    public static String class2signature(Class j) {
	if (j == null)
	    return null;

	if (j.isPrimitive()) {
	    if (j == int.class) return "I";
	    else if (j == short.class) return "S";
	    else if (j == long.class)    return "J";
	    else if (j == boolean.class) return "Z";
	    else if (j == float.class)   return "F";
	    else if (j == double.class)  return "D";
	    else if (j == byte.class)    return "B";
	    else if (j == char.class)    return "C";
	    else if (j == void.class)    return "V";
	    else return null;
	} else {
	    String name = j.getName();
	    // Example: int[][].class.getName() is "[[I", returned unchanged; "[Ljava.lang.String;"
	    // becomes "[Ljava/lang/String;".
	    if (name.charAt(0) == '[') {
		// array class names are already in signature form,
		// apart from the package separators
		return name.replace('.','/');
	    } else {
		return "L"+j.getName().replace('.','/')+";";
	    }
        }
    }


      /** Return method method signature string of Java method <i>m</i>
	  <br>
	  Example: "int foo(Object)" returns "(Ljava/lang/Object;)I" 
      */
    public static String method2signature(Method m) {
	Class[] arr = m.getParameterTypes();
	Class ret   = m.getReturnType();
	String s    = "(";
	
	for(int i = 0; i < arr.length; i++) {
	    s += class2signature(arr[i]);
	}
	return s+")"+class2signature(ret);
    }


    /** Return the Java class corresponding to JVM signature <i>sig</i>. 
    */
    public static Class signature2class(String sig, ClassLoader cl) {
	// Void is not handled, so "V" reaches the default branch and yields null.
	switch(sig.charAt(0)) {

	case 'Z'  : return boolean.class;
	case 'B'  : return byte.class;
	case 'C'  : return char.class;
	case 'S'  : return short.class;
	case 'I'  : return int.class;
	case 'J'  : return long.class;    
	case 'F'  : return float.class;
	case 'D'  : return double.class;

	case '['  :
	    {
		// n is the index of the last '[', so dimensions are n+1: "[[I" gives n=1 and two
		// dimensions.
		int n = sig.lastIndexOf("[");

		Class elem = 
		    signature2class(sig.substring(n+1), cl);

		// Builds a throwaway instance of size 1 in each dimension just to get the array class.
		int[] dimArray = new int[n+1]; // array of dim=1 arrays

		for (int i = 0; i < dimArray.length; i++)
		    dimArray[i] = 1;

		// If the element class cannot be found, elem is null and newInstance throws.
		return Array.newInstance(elem, dimArray).getClass();
	    }	

	case 'L'  :
	    {
		// Expects a full "Lname;" form; the slashes become dots for loading.
		String name = 
		    sig.substring(1,sig.length()-1)
		    .replace('/','.');

		try {
		    // Without a loader, Class.forName uses the loader of this class.
		    if (cl != null) 
			return cl.loadClass(name);
		    else
			return Class.forName(name);
		} catch (java.lang.ClassNotFoundException e) {
		    System.out.println("Signature.signature2class: "+
				       "e = "+e);
		    return null;
		}
	    }
	default  : System.out.println("Signature.signature2class: "+
				      "Can't resolve arguments!");
	    return null;
	}
    }
    

    /**  Returns a string representation of the default value for <i>j</i>
	( used to assign value to non-initialized object static/non-static field) */
    public static String getDefaultValue(Class j) {
	// Strings get an empty literal instead of null.
	if (j.getName().equals("java.lang.String"))
	return "\"\"";

	switch(class2signature(j).charAt(0)) {
	case 'Z'  : return "false";
	case 'B'  : return "(byte)0";
	// A char default is written as the bare literal 0, which a char field accepts as a constant.
	case 'C'  : return "0";
	case 'S'  : return "(short)0";
	case 'I'  : return "0";
	case 'J'  : return "(long)0";    
	case 'F'  : return "(float)0";
	case 'D'  : return "(double)0";
	case 'L'  : return "null";
	case '['  : return "null";
	default   : return "";
	}
    }

    //
    // DEBUG ROUTINES
    //


    public void debug() {
	System.out.println(); 
	System.out.println("(*) signature = "+sig);

	System.out.println("(*) getArgumentsAsString() = "+
			   getArgumentsAsString());

	System.out.println("(*) getReturnTypeAsString() = "+
			   getReturnTypeAsString());

	System.out.println("(*) getArgumentsAsSignatures(): "); 
	{
	    String[] ret = getArgumentsAsSignatures();
	    for (int i = 0; i < ret.length; i++) {
		System.out.println("(*)   args["+i+"]: '"+ret[i]+"'");
	    }
	}
	
	System.out.println(); 
    }

    
}
