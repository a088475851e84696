package com.melsaro.diagnostics.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import mercury.picocontainer.Disposable;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.Startable;
import mercury.picocontainer.defaults.DefaultPicoContainer;

/**
 * This is the application container.  It service Startable and Disposable components.
 * Its own wrapper is exempted from being started, stopped and disposed.
 */
public class SelfExemptingPicoContainer extends DefaultPicoContainer
{

    private boolean containerStarted = false;

    private boolean containerDisposed = false;

    private final TypeSafePicoContainer wrapper;

    public SelfExemptingPicoContainer(TypeSafePicoContainer wrapper)
    {
        this(null, wrapper);
    }

    public SelfExemptingPicoContainer(PicoContainer parent, TypeSafePicoContainer wrapper)
    {
        super(parent);
        this.wrapper = wrapper;
    }


    public void start()
    {
        if (containerDisposed)
        {
            throw new IllegalStateException("Container already disposed");
        }
        if (containerStarted)
        {
            throw new IllegalStateException("Container already started");
        }

        // go through all Startable components and start them
        ArrayList componentInstances = new ArrayList();
        // Works on a copy so that components added or removed during start do not disturb the
        // loop.
        componentInstances.addAll(getComponentInstances());
        Iterator instanceIterator = componentInstances.iterator();
        while (instanceIterator.hasNext())
        {
            Object nextInstance = instanceIterator.next();
            // The wrapper is compared by identity and skipped so its lifecycle is left to whoever
            // owns it.
            if (nextInstance != wrapper && nextInstance instanceof Startable)
            {
                Startable startable = (Startable) nextInstance;
                startable.start();
            }
        }
        containerStarted = true;
    }

    /**
     * Stops started components.
     */
    public void stop()
    {
        if (containerDisposed)
        {
            throw new IllegalStateException("Container already disposed");
        }
        if (!containerStarted)
        {
            throw new IllegalStateException("Container not started");
        }

        // go through all Startable components and stop them
        // note that they're stopped in the reverse order in which they were instantiated
        ArrayList componentInstances = new ArrayList();
        componentInstances.addAll(getComponentInstances());
        // Stopped in reverse of instantiation order, so dependents stop before what they depend
        // on.
        Collections.reverse(componentInstances);
        Iterator instanceIterator = componentInstances.iterator();
        while (instanceIterator.hasNext())
        {
            Object nextInstance = instanceIterator.next();
            if (nextInstance != wrapper && nextInstance instanceof Startable)
            {
                Startable startable = (Startable) nextInstance;
                startable.stop();
            }
        }
        // Resetting the flag allows start() to be called again after stop().
        containerStarted = false;
    }

    /**
     * Disposes all Disposable components.
     */
    public void dispose()
    {
        // Dispose is allowed whether the container is started or not; started components are not
        // stopped first.
        if (containerDisposed)
        {
            throw new IllegalStateException("Container already disposed");
        }
        // go through all Disposable components and dispose them
        // note that they're disposed in the reverse order in which they were instantiated
        ArrayList componentInstances = new ArrayList();
        componentInstances.addAll(getComponentInstances());
        Collections.reverse(componentInstances);
        Iterator instanceIterator = componentInstances.iterator();
        while (instanceIterator.hasNext())
        {
            Object nextInstance = instanceIterator.next();
            if (nextInstance != wrapper && nextInstance instanceof Disposable)
            {
                Disposable disposable = (Disposable) nextInstance;
                disposable.dispose();
            }
        }
        // The flag is set only after every component is disposed; if one throws, the container is
        // not marked disposed.
        containerDisposed = true;
    }
}
