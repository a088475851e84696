/*
 * Tracks which solution an application shows and builds a replacement on demand. The constructor
 * subscribes to the application's solution set, so each solution the application adds becomes the
 * active one, and listeners hear of each change through the event manager. switchToNewSolution
 * stops and disposes a started active solution, then has the container build a fresh instance.
 * Environment calls go to the application's ExternalEnvironment component, and dispose ends the
 * subscription.
 */
package com.melsaro.diagnostics.client.application.navigation;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.common.util.listenable.EventListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;

import java.awt.Frame;
import java.net.URL;

import mercury.picocontainer.Disposable;
import mercury.picocontainer.Startable;
import mercury.picocontainer.defaults.CachingComponentAdapter;
import mercury.picocontainer.defaults.ConstructorInjectionComponentAdapter;

public class DefaultApplicationNavigator
implements ApplicationNavigator, Startable, Disposable
{
	//! Instance Data


	private final Application	application;
	private Solution	defaultSolution;
	/**
	 * Changed only through setActiveSolution; it stays null until the application reports an added
	 * solution.
	 */
	private Solution	activeSolution;

	private final SetListener<Solution> solutionListener;

	private final EventListenable<Listener>	eventManager;


	//! Constructors


	public DefaultApplicationNavigator(
			final Application application,
			final Solution defaultSolution)
	{
		this.application = application;
		this.defaultSolution = defaultSolution;

		this.eventManager =
			new EventListenable<Listener>(Listener.class, 1);

		solutionListener = new SetListener<Solution>()
		{
			public void added(Solution solution)
			{
				// Each added solution replaces the active one; removals leave it unchanged.
				setActiveSolution(solution);
			}
			public void removed(Solution solution) {}
		};

		application.addSolutionListener(solutionListener);
	}



	//! ApplicationNavigator Methods


	public Solution getDefaultSolution()
	{
		return defaultSolution;
	}


	public Solution getActiveSolution()
	{
		synchronized(this)
		{
			return activeSolution;
		}
	}

	private synchronized void setActiveSolution(Solution solution)
	{
		Solution oldSolution = activeSolution;
		activeSolution = solution;

		// Listeners run while this object's lock is still held, inside the synchronized method.
		eventManager.getInputListener().activeSolutionChanged(oldSolution, activeSolution);
	}

	public Solution switchToNewSolution()
	{
		// A solution that is not started is neither stopped nor disposed, and it remains the
		// active one.
		if (null != activeSolution && activeSolution.isStarted())
		{
			activeSolution.stop();
			activeSolution.dispose();

			setActiveSolution(null);
		}

		// The casts require the Solution registration to be a caching adapter wrapping a
		// constructor-injection adapter; any other registration throws ClassCastException.
		final CachingComponentAdapter cca = (CachingComponentAdapter)application.
			getComponentAdapterOfType(Solution.class);
		final ConstructorInjectionComponentAdapter cica = (ConstructorInjectionComponentAdapter)cca.getDelegate();

		// Instantiating from the inner delegate skips the cache, so each call builds a new
		// Solution rather than returning the cached one.
		defaultSolution = (Solution)application.getComponentInstanceFromAdapter(cica);

		return defaultSolution;
	}


	//! ExternalEnvironment Methods


	public void visitExternalURL(String url)
	{
		// Looked up on each call rather than stored, so the current ExternalEnvironment
		// registration is always used.
		final ExternalEnvironment externalEnv = application.getComponentInstance(ExternalEnvironment.class);
		externalEnv.visitExternalURL(url);
	}

	public Frame getFrame()
	{
		final ExternalEnvironment externalEnv = application.getComponentInstance(ExternalEnvironment.class);

		return externalEnv.getFrame();
	}

	public URL getServerURL()
	{
		final ExternalEnvironment externalEnv = application.getComponentInstance(ExternalEnvironment.class);

		return externalEnv.getServerURL();
	}

	public void showStatus(String status)
	{
	}


	//! Startable and Disposable Methods


	public void start()
	{
	}


	public void stop()
	{
	}


	public void dispose()
	{
		// Without this the application would keep calling the listener, and so setActiveSolution,
		// after disposal.
		application.removeSolutionListener(solutionListener);
	}


	//! Listenable Methods


	public void addListener(final Listener listener)
	{
		eventManager.addListener(listener);
	}


	public boolean removeListener(final Listener listener)
	{
		return eventManager.removeListener(listener);
	}
}
