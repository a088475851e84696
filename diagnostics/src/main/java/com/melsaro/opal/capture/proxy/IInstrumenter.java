package com.melsaro.opal.capture.proxy;

/**
 * instrument returns null to mean the class should be defined from its original bytes.
 */
public interface IInstrumenter {

	/**
	 * This is where instrumentation should take place.
	 *
	 * @param className - the fully-qualified class name with . instead of /
	 * @param cl        - the ClassLoader who is the requester (may be null)
	 * @param source    - the byte array of the class as given by the classloader (may be null)
	 * @param off       - the offset into the byte array (may be 0)
	 * @param len       - the length of the byte array (may be 0)
	 * @param instrumentable    - flag indicating if instrumentation should actually take place ('false' means imported)
	 * @return the byte array of the instrumented class or null to indicate that
	 *         not instrument was needed (or the instruemtnation cannot be done.)
	 */
	public byte[] instrument(String className, ClassLoader cl,
	                         byte[] source, int off, int len, boolean instrumentable, boolean startupBCI);

	public void preProcess(ClassLoader cl, byte[] source, int off, int len);
	
	/**
	 * Looks up bytes for a class by name and loader. A null result is presumably possible.
	 */
	public byte[] findGeneratedClass(String className, ClassLoader cl);

	public ClassLoader[] getClassLoaderSet();

	/**
	 * Setter and getter for the same reinstrumentation control object.
	 */
	public void setReinstrumentControl(IReInstrumentControl reInstrumentControl);

	public IReInstrumentControl getReInstrumentControl();
	
	public void _dumpClass(String className, byte[] classFile);
}
