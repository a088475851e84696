/*
 * Wraps a MutablePicoContainer so that each lookup, registration and removal runs while holding
 * this wrapper's monitor, which serializes calls from different threads. Lookups are public, while
 * methods that change the contents are protected, so only subclasses or classes in this package
 * can add or remove components. Every call except start and stop passes straight to the wrapped
 * container. Those two throw instead, so this wrapper cannot start or stop its components.
 */
package com.melsaro.diagnostics.common.loader;

import java.util.Collection;
import java.util.List;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.MutablePicoContainer;
import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoException;
import mercury.picocontainer.PicoRegistrationException;
import mercury.picocontainer.PicoVerificationException;
import mercury.picocontainer.PicoVisitor;
import mercury.picocontainer.defaults.AmbiguousComponentResolutionException;
import mercury.picocontainer.defaults.DefaultPicoContainer;
import mercury.picocontainer.defaults.DuplicateComponentKeyRegistrationException;

/**
 * PicoContainer wrapper that synchronizes every call on the underlying
 * container, so objects can be added to and removed from the ModuleLoader
 * dynamically.
 */
public class SynchronizedPicoContainer implements PicoContainer {
	
	/**
	 * All delegation goes through this field. It is set once by a constructor, and the lock used
	 * is this wrapper's monitor, not the wrapped container's.
	 */
	protected final MutablePicoContainer pico;

	/**
	 * The lock is held only while the collection is fetched. Anyone who iterates it afterwards
	 * does so outside the lock and may run alongside a registration.
	 */
	public synchronized Collection getComponentAdapters() {
		return pico.getComponentAdapters();
	}

	/**
	 * Declared final so subclasses cannot change how a key resolves to an adapter.
	 */
	public final synchronized ComponentAdapter getComponentAdapter(Object componentKey) throws AmbiguousComponentResolutionException {
		return pico.getComponentAdapter(componentKey);
	}

	public synchronized ComponentAdapter getComponentAdapterOfType(Class componentType) {
		return pico.getComponentAdapterOfType(componentType);
	}

	public synchronized List getComponentAdaptersOfType(Class componentType) {
		return pico.getComponentAdaptersOfType(componentType);
	}

	/**
	 * Registration and removal sit behind the same monitor as lookups, so a lookup never runs in
	 * the middle of a registration made through this wrapper.
	 */
	protected synchronized ComponentAdapter registerComponent(ComponentAdapter componentAdapter) throws DuplicateComponentKeyRegistrationException {
		return pico.registerComponent(componentAdapter);
	}

	protected synchronized ComponentAdapter unregisterComponent(Object componentKey) {
		return pico.unregisterComponent(componentKey);
	}

	protected synchronized ComponentAdapter registerComponentInstance(Object component) throws PicoRegistrationException {
		return pico.registerComponentInstance(component);
	}

	protected synchronized ComponentAdapter registerComponentInstance(Object componentKey, Object componentInstance) throws PicoRegistrationException {
		return pico.registerComponentInstance(componentKey, componentInstance);
	}

	protected synchronized ComponentAdapter registerComponentImplementation(Class componentImplementation) throws PicoRegistrationException {
		return pico.registerComponentImplementation(componentImplementation);
	}

	protected synchronized ComponentAdapter registerComponentImplementation(Object componentKey, Class componentImplementation) throws PicoRegistrationException {
		return pico.registerComponentImplementation(componentKey, componentImplementation);
	}

	protected synchronized ComponentAdapter registerComponentImplementation(Object componentKey, Class componentImplementation, Parameter[] parameters) throws PicoRegistrationException {
		return pico.registerComponentImplementation(componentKey, componentImplementation, parameters);
	}

	public synchronized List getComponentInstances() throws PicoException {
		return pico.getComponentInstances();
	}

	public synchronized List getComponentInstancesOfType(Class componentType) throws PicoException {
		return pico.getComponentInstancesOfType(componentType);
	}

	/**
	 * Runs any instantiation the adapter performs while this lock is held, so it blocks other
	 * threads' lookups and registrations until construction finishes.
	 */
	public synchronized Object getComponentInstance(Object componentKey) throws PicoException {
		return pico.getComponentInstance(componentKey);
	}

	public synchronized Object getComponentInstanceOfType(Class componentType) {
		return pico.getComponentInstanceOfType(componentType);
	}

	public synchronized PicoContainer getParent() {
		return pico.getParent();
	}

	protected synchronized ComponentAdapter unregisterComponentByInstance(Object componentInstance) {
		return pico.unregisterComponentByInstance(componentInstance);
	}

	public synchronized void verify() throws PicoVerificationException {
		pico.verify();
	}

	/**
	 * Start and stop are refused with UnsupportedOperationException, while dispose below is still
	 * passed on.
	 */
	public synchronized void start() {
		throw new UnsupportedOperationException();
	}

	public synchronized void stop() {
		throw new UnsupportedOperationException();
	}

	public synchronized void dispose() {
		pico.dispose();
	}

	/**
	 * The child container is returned as it is, so calls made on it directly are not synchronized
	 * by this wrapper.
	 */
	protected synchronized MutablePicoContainer makeChildContainer() {
		return pico.makeChildContainer();
	}

	protected synchronized boolean addChildContainer(PicoContainer child) {
		return pico.addChildContainer(child);
	}

	protected synchronized boolean removeChildContainer(PicoContainer child) {
		return pico.removeChildContainer(child);
	}

	public synchronized void accept(PicoVisitor visitor) {
		pico.accept(visitor);
	}

	/**
	 * Code that keeps its own reference to the container passed here can reach it without taking
	 * this wrapper's lock.
	 */
	public SynchronizedPicoContainer(MutablePicoContainer underlyingContainer) {
		pico = underlyingContainer;
	}

	/**
	 * Creates a DefaultPicoContainer, which is reachable only through this wrapper.
	 */
	public SynchronizedPicoContainer() {
		pico = new DefaultPicoContainer();
	}
}
