/*
 * Wraps a MutablePicoContainer so that keys and instances are bounded by BASE and a lifecycle
 * state decides what is allowed: registration only before start, lookups only while starting or
 * started. Every operation is synchronized on the wrapper. start runs the registerEverythingElse
 * hook before moving to STARTING, so subclasses can still register there. A child wrapper gives
 * the parent's inner container to the DefaultPicoContainer constructor as its parent.
 */
package com.melsaro.diagnostics.common.util;

import java.util.List;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.Disposable;
import mercury.picocontainer.MutablePicoContainer;
import mercury.picocontainer.PicoException;
import mercury.picocontainer.PicoRegistrationException;
import mercury.picocontainer.defaults.DefaultPicoContainer;

public class TypeSafePicoContainer<BASE> implements Disposable {
    /**
     * Protected so subclasses can hand it straight to component adapters, as the instantiating
     * subclass does.
     */
    protected final MutablePicoContainer mpc;
    private enum State {
        CREATED,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        DISPOSING,
        DISPOSED
    };
    /**
     * Changed only by start, stop and dispose, each of which passes through a transient -ING state
     * while the inner container runs its own lifecycle call.
     */
    private State currentState;

    public TypeSafePicoContainer() {
        this(null);
    }

    public TypeSafePicoContainer(TypeSafePicoContainer parent) {
        mpc = null == parent ? new DefaultPicoContainer() : new DefaultPicoContainer(parent.mpc);
        currentState = State.CREATED;
    }

    // a callback, if you need one
    protected void registerEverythingElse() {
    }

    /**
     * Registers implClass under key only when no adapter is found for key, so a repeated key keeps
     * the first implementation instead of throwing.
     */
    protected synchronized <T extends BASE> void registerIfNeeded(final Class<T> key, final Class<? extends T> implClass) {
        if (isStarted()) {
            throw new IllegalStateException("Cannot register new components once started!");
        }

        if (mpc.getComponentAdapter(key) == null) {
            mpc.registerComponentImplementation(key, implClass);
        }
    }

    protected synchronized <T extends BASE> void registerIfNeeded(Class<T> implClass) {
        registerIfNeeded(implClass, implClass);
    }

    public <T extends BASE> void registerIfNeeded(RegistrationPair<T> pair) {
        registerIfNeeded(pair.key, pair.implClass);
    }

    /**
     * Unlike the class-based forms, this one detects duplicates by the adapter's implementation
     * type, not by its key.
     */
    protected synchronized void registerIfNeeded(ComponentAdapter componentAdapter) {
        if (isStarted()) {
            throw new IllegalStateException("Cannot register new components once started!");
        }

        if (mpc.getComponentAdapterOfType(componentAdapter.getComponentImplementation()) == null) {
            mpc.registerComponent(componentAdapter);
        }
    }

    public synchronized <T extends BASE> void registerComponentImplementation(Class<T> interfaceClass,
                                                Class<? extends T> implementationClass) throws PicoRegistrationException {
        if (isStarted()) {
            throw new IllegalStateException("Cannot register new components once started!");
        }

        mpc.registerComponentImplementation(interfaceClass, implementationClass);
    }

    public synchronized <T extends BASE> void registerComponentInstance(Class<T> componentKey, T componentInstance)
            throws PicoRegistrationException {

        if (isStarted()) {
            throw new IllegalStateException("Cannot register new components once started!");
        }

        mpc.registerComponentInstance(componentKey, componentInstance);
    }

    /**
     * Takes an Object key and instance, so the BASE bound is not enforced on this path.
     */
    public synchronized void registerComponentInstance(Object componentKey, Object componentInstance)
            throws PicoRegistrationException {

        if (isStarted()) {
            throw new IllegalStateException("Cannot register new components once started!");
        }

        mpc.registerComponentInstance(componentKey, componentInstance);
    }

    public synchronized <T extends BASE> T getComponentInstance(Class<T> componentKey) {
        if (!isStarted()) {
            throw new IllegalStateException("Cannot look up components until started!");
        }
        return (T) mpc.getComponentInstance(componentKey);
    }

    public synchronized <T extends BASE> T getComponentImplementing(Class<T> componentType) {
        if (!isStarted()) {
            throw new IllegalStateException("Cannot look up components until started!");
        }
        return (T) mpc.getComponentInstanceOfType(componentType);
    }

    public synchronized <T extends BASE> List<T> getComponentInstancesOfType(Class<T> componentType) throws PicoException {
        if (!isStarted()) {
            throw new IllegalStateException("Cannot look up components until started!");
        }
        return (List<T>) mpc.getComponentInstancesOfType(componentType);
    }

    /**
     * The only lookup that does not check the state; TypeSafeInstantiatingPicoContainer checks the
     * state itself before calling it.
     */
    public synchronized ComponentAdapter getComponentAdapterOfType(Class componentType) {
        return mpc.getComponentAdapterOfType(componentType);
    }

    public synchronized void start() {
        // A re-entrant call on the same thread during mpc.start returns quietly instead of
        // failing; other threads wait on the monitor.
        if (State.STARTING == currentState) {
            return;
        }

        if (State.STARTED == currentState) {
            throw new IllegalStateException("Already started!");
        }

        // The hook runs before the state changes, so its registerIfNeeded calls pass the guard;
        // once STARTING, registration is rejected but lookups work. A STOPPED container also
        // passes these checks and runs the hook again.
        registerEverythingElse();
        currentState = State.STARTING;
        mpc.start();
        currentState = State.STARTED;
    }

    public synchronized boolean isStarted()
    {
        // STARTING counts as started, so lookups made while mpc.start runs are allowed.
        return (State.STARTED == currentState || State.STARTING == currentState);
    }

    public synchronized void stop() {
        if (State.STOPPING == currentState) {
            return;
        }

        // Only a STARTING or STARTED container can be stopped, so a second stop throws.
        if (!isStarted()) {
            throw new IllegalStateException("Not started!");
        }

        currentState = State.STOPPING;
        mpc.stop();
        currentState = State.STOPPED;
    }

    public synchronized void dispose() {
        if (State.DISPOSING == currentState) {
            return;
        }

        // Disposal is allowed from any state except DISPOSED, including before start, and it does
        // not call stop first.
        if (State.DISPOSED == currentState) {
            throw new IllegalStateException("Already disposed!");
        }

        currentState = State.DISPOSING;
        mpc.dispose();
        currentState = State.DISPOSED;
    }

    public static <T> RegistrationPair<T> createRegistrationPair(Class<T> clazz) {
        return new RegistrationPair<T>(clazz, clazz);
    }

    public static <T> RegistrationPair<T> createRegistrationPair(Class<T> clazz, Class<? extends T> implClazz) {
        return new RegistrationPair<T>(clazz, implClazz);
    }

    /**
     * The private constructor means pairs come only from createRegistrationPair, whose signature
     * ties implClass to a subtype of key.
     */
    public static class RegistrationPair<T> {
        public final Class<T> key;
        public final Class<? extends T> implClass;

        private RegistrationPair(Class<T> key, Class<? extends T> implClass) {
            this.key = key;
            this.implClass = implClass;
        }
    }
}
