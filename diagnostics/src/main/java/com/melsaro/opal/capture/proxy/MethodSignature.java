package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IObjectPool;

/**
 * <P>
 * Base class for all signature object classes.
 * All signature objects extend this class, which handles the management of
 * signature objects, i.e. it acts as a signature object factory.<br><br>
 *
 * This class determines statically whether object pooling will be performed.
 * If pooling is enabled, it retrieves an ObjectPool instance from the capture
 * module for a specified signature object class.<br>
 *
 * <code>poolingObjects</code> is a final, static field, initialized only once
 * when this class is initialized by the JVM. If pooling is not enabled, or the
 * capture module could not be acquired, no object pool is handed out and it is
 * up to the implementing classes to construct new signature objects.
 *
 * <P>
 *      {@link ICaptureModule#getSignaturePool(Class) ICaptureModule.getSignaturePool}
 *      {@link ICaptureModule#isSignaturePoolingEnabled() ICaptureModule.isSignaturePoolingEnabled}<br>
 *      {@link IObjectPool IObjectPool}<br>
 *      {@link IMethodSignature IMethodSignature}<br>
 */
public abstract class MethodSignature implements IMethodSignature {

    /**
     * <P>
     * Whether pooling of signature objects is enabled, as reported by the
     * capture module. If the capture module could not be acquired,
     * signature object pooling will <b>not</b> be enabled.
     */
    protected static final boolean poolingObjects;

    /**
     * Local reference to the capture module
     */
    private static final ICaptureModule captureModule;

    static {
        // Both locals start at their fallback values so that the finally block can assign the two
        // final statics exactly once on every path, including a failed lookup.
        boolean poolingOn = false;
        ICaptureModule capture = null;

        try {
            //Initialize new module implementation
            capture = (ICaptureModule) AnyProxy.getModule("capture");
            // If getModule returns null, this throws a NullPointerException, which is a
            // RuntimeException, so pooling stays off and captureModule stays null.
            poolingOn = capture.isSignaturePoolingEnabled();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; an Error raised here propagates out of class
            // initialization and leaves the class unusable.
            poolingOn = false;
            JavaProbe.getLog("capture.proxy").severe("Error acquiring capture module proxy", e);
        } finally {
            // The finally block is the single point where the blank finals are set, which keeps
            // them definitely assigned whichever way the try block exits.
            poolingObjects = poolingOn;
            captureModule = capture;
        }
    }

    /**
     * <P>
     * Returns the object pool, assigned to the specific signature object
     * associated with <code>sigClass</code>, or null if pooling is disabled.
     */
    public static IObjectPool getSignaturePool(Class sigClass) {
        // poolingObjects is true only when the module was acquired, so captureModule is non-null
        // whenever this branch runs.
        if(poolingObjects){
            return captureModule.getSignaturePool(sigClass);
        }
        return null;
    }

    /**
     * <P>
     * Used to acquire the signature object from the specified
     * object pool.  If the pool cannot instantiate the object,
     * the error is logged and null is returned.
     */
    public static IMethodSignature getObject(IObjectPool objectPool){
        // Returns null when the pool cannot instantiate, so callers must check the result before
        // use; a null objectPool throws a NullPointerException instead.
        try {
            return (IMethodSignature)objectPool.acquire();
        } catch (InstantiationException ie) {
            JavaProbe.getLog("capture.proxy").severe("Unable to instantiate Method Signature", ie);
        } catch (IllegalAccessException iae) {
            JavaProbe.getLog("capture.proxy").severe("Unable to instantiate Method Signature", iae);
        }
        return null;
    }

    /**
     * <P>
     * Instance variable which are to remain transient and non static should be
     * declared here
     */
    private transient IObjectPool _objectPool =  null;
    /**
     * Transient like _objectPool, so pool bookkeeping is not carried into serialized copies of a
     * signature object.
     */
    private transient int _reusableStatus;

    /**
     * <P>
     * Get the reusable status. The status can be used by implementing
     * obj. pools for determining if the object has been initialized and/or reset
     */
    public int getStatus(){
        return _reusableStatus;
    }

    /**
     * <P>
     * Set the reusable status. The status can be used by implementing
     * obj. pools for determining if the object has been initialized and/or reset
     */
    public void setStatus(int status){
        _reusableStatus = status;
    }

    /**
     * <P>
     * Set the specified object pool.
     */
    public void setObjectPool(IObjectPool objectPool){
        _objectPool = objectPool;
    }

    /**
     * <P>
     * Get the object pool associated with this signature object
     */
    public IObjectPool getObjectPool(){
        return _objectPool;
    }

    /**
     * <P>
     * Used to release a signature object to the object pool.  If the current
     * signature object instance has no object pool assigned,
     * then this method call has no effect.
     */
    public void releaseToPool(){
        // Objects made without a pool have no pool to return to, so releasing them is a no-op
        // rather than an error.
        if(null != _objectPool){
            _objectPool.release(this);
        }
    }

    /**
     * <P>
     * Returns the Object information specific to a capture obj. for
     * a data field name.  The data field name can be any name,
     * up to the implementing class for determining the correct field data!<br>
     * By default, if the implementing class does not
     * provide an implementation of this method, the
     * <code>defaultValue</code> passed in to this method will be returned.
     */
    public Object getObjectSpecialField(String fieldName, Object defaultValue){
        // The typed getters below all echo defaultValue, so a subclass only overrides the field
        // types it actually supplies.
        return defaultValue;
    }

    /**
     * <P>
     * Returns the boolean information specific to a capture obj. for
     * a data field name.  The data field name can be any name,
     * up to the implementing class for determining the correct field data!<br>
     * By default, if the implementing class does not
     * provide an implementation of this method, the
     * <code>defaultValue</code> passed in to this method will be returned.
     */
    public boolean getBooleanSpecialField(String fieldName, boolean defaultValue){
        return defaultValue;
    }

    /**
     * <P>
     * Returns the byte information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public byte getByteSpecialField(String fieldName, byte defaultValue){
        return defaultValue;
    }
    /**
     * <P>
     * Returns the short information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public short getShortSpecialField(String fieldName, short defaultValue){
        return defaultValue;
    }
    /**
     * <P>
     * Returns the int information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public int getIntSpecialField(String fieldName, int defaultValue){
        return defaultValue;
    }
    /**
     * <P>
     * Returns the long information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public long getLongSpecialField(String fieldName, long defaultValue){
        return defaultValue;
    }

    /**
     * <P>
     * Returns the double information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public double getDoubleSpecialField(String fieldName, double defaultValue){
        return defaultValue;
    }

    /**
     * <P>
     * Returns the float information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public float getFloatSpecialField(String fieldName, float defaultValue){
        return defaultValue;
    }

    /**
     * <P>
     * Returns the char information specific to a capture object.
     * <p>
     * If an implementing class does not provide its own implementation,
     * <code>defaultValue</code> will be returned.
     */
    public char getCharSpecialField(String fieldName, char defaultValue){
        return defaultValue;
    }


    // **********************************************************************
    // sdk test and main method
    // **********************************************************************

    static public void main(String[] args) throws Exception{
        // Only the argument count is checked; with exactly one argument the method returns without
        // doing anything.
        if (args.length != 1) {
            System.err.println("Specify class to check:");
            System.err.println("Method Signature [signature class name]");
            System.err.println("  Example: java MethodSignature ArgEStoreEvent");
            System.exit(1);
        }
    }

    public static void testSignature(String className) throws Exception {
    }
}
