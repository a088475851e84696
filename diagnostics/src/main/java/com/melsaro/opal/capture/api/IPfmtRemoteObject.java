package com.melsaro.opal.capture.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** 
 * This remote interface exposes a single server-side method that
 * performs many calls in a single RMI invokation. 
 */
public interface IPfmtRemoteObject extends Remote {

    /**
     * The 'xinvoke' stands for aggregate invoke.
     */
    String XINVOKE_METHOD_NAME = "xinvoke";

    /**
     * Represents the Java signature of the 'xinvoke' method.
     */
    String XINVOKE_SIGNATURE = "("
		+ "Ljava/lang/String;"  // methodName
		+ "J"					// methodHash
		+ "[B" 					// coloring
		+ "[Ljava/lang/Object;" // arguments
		+ ")Ljava/lang/Object;";

	/** The names for the arguments of the 'xinvoke' method. */
	String[] XINVOKE_ARG_NAMES = {
		"methodName", "methodHash", "coloring", "arguments"
	};

	/** The Class types for the arguments succinctly describing 'xinvoke'. */
	Class<?>[] XINVOKE_ARG_TYPES = {
		String.class, long.class, byte[].class, Object[].class
	};

	/** The local variable slot of 'methodName' in 'xinvoke'. */
    int XINVOKE_METHOD_NAME_INDEX 	= 1;

	/** The local variable slot of 'methodHash' in 'xinvoke'. */
    int XINVOKE_METHOD_HASH_INDEX 	= 2;

	/** The local variable slot of 'coloring' in 'xinvoke'. */
    int XINVOKE_COLORING_INDEX 		= 4;

	/** The local variable slot of 'arguments' in 'xinvoke'. */
    int XINVOKE_ARGUMENTS_INDEX 	= 5;

    /**
     * The GetTypes method returns a Class[] containing the list of remote 
     * interfaces.  Defined so the server can know what methods can be invoked.
     */
	String GET_REMOTE_NAME			= "getRemoteInterfaces";
	/**
	 * JVM descriptor of a no-argument method that returns Class[]. It has to match the remote
	 * method's real signature exactly.
	 */
	String GET_REMOTE_SIGNATURE		= "()[Ljava/lang/Class;";	

	/**
     * This method executes several individual calls on whatever resources are 
	 * exposed by this interface.
     * 
     * @param methodName The name of the method to execute.
     * @param methodHash The hash of the method. The hash is provided as an
     *        optimization in case the method is polymorphic.
     * @param coloring A bit array matching the array of arguments that 
     *        specifies the type of data collected for a given argument.
     * @param arguments The individual arguments of the method.
     *
     * @return The response/exception from the method or an Object array of
     *         responses/exceptions.
     * 
     * @throws RemoteException if a remote error occurs.
     */
	Object xinvoke(String methodName, long methodHash, byte[] coloring, 
				   Object[] arguments) throws RemoteException;

}
