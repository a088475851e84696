/*
 * Feeds classes loaded through the JDK 1.5 instrumentation API into the probe's instrumenter and,
 * when the JVM supports redefinition, lets the instrumenter redefine classes already loaded. Each
 * transform call whose loader is not exactly URLClassLoader records that loader in a weak map and
 * returns instrumented bytes. Re-instrumentation walks a snapshot of those loaders, rereads
 * matching class files and redefines them, which sends them back through transform; the map is
 * guarded by its own monitor.
 */
package com.melsaro.opal.capture.jdk15.agent;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;
import com.melsaro.opal.capture.proxy.IInstrumenter;
import com.melsaro.opal.capture.proxy.IReInstrumentControl;
import com.melsaro.opal.capture.proxy.InstrumenterProxy;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProbeClassFileTransformer implements ClassFileTransformer, IReInstrumentControl
{
	// record all of the class-loaders in which we've seen classes
	WeakHashMap allClassLoaders = new WeakHashMap();
	
	final Instrumentation jdk15inst;
	
	/**
	 * Needs the probe's module loader ready, since it fetches the IInstrumenter component;
	 * re-instrumentation is registered only when redefinition is supported, and a registration
	 * failure is only logged.
	 */
	ProbeClassFileTransformer( Instrumentation jdk15inst )
	{
		this.jdk15inst = jdk15inst;

		IInstrumenter instrumenter = (IInstrumenter)JavaProbe.getModuleLoader().getComponentInstanceOfType( IInstrumenter.class );
		
		ProbeEnvironment.jrockitMode = true;
		
		if ( this.jdk15inst.isRedefineClassesSupported() )
		{
			try
			{
				instrumenter.setReinstrumentControl( this );
				JavaProbe.getLog( ProbeClassFileTransformer.class ).info( "Activated re-instrumentation" );
			}
			catch ( Exception e )
			{
				JavaProbe.getLog( ProbeClassFileTransformer.class ).severe( "Unable to activate re-instrumentation: " + e, e );
			}
		}
		else
		{
			JavaProbe.getLog( ProbeClassFileTransformer.class ).info( "RedefineClasses not supported by JVM" );
		}
	}

	/**
	 * Returns null, leaving the class unchanged, for the bootstrap loader and for loaders whose
	 * class is exactly URLClassLoader; any other loader, URLClassLoader subclasses included, gets
	 * the instrumenter's output for the whole buffer.
	 */
	public byte[] transform( ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer )
		throws IllegalClassFormatException
	{
		if (classBeingRedefined != null)
		{
			JavaProbe.getLog( ProbeClassFileTransformer.class ).debug( "Redefining " + className + " (" + classfileBuffer.length + " bytes): " + classBeingRedefined );
		}
		
		// Any URLClassLoader, subclasses included, is hooked when the probe allows it, even where
		// the exact-class check below skips instrumentation.
		if ( null != loader && loader instanceof URLClassLoader )
		{
			if (JavaProbe.canInstrumentClassLoader(loader))
			{
				URLClassLoaderHook.hookURLClassLoader((URLClassLoader)loader);
			}
		}
		
		if ( loader != null )
		{
			final Class loaderClass = loader.getClass();
			if ( loaderClass != URLClassLoader.class)
			{
				// record this class-loader as an important class-loader to re-instrument later
				synchronized ( allClassLoaders )
				{
					// TRUE marks the loader as eligible; a loader that rerunInstrumentation marked
					// FALSE becomes eligible again when it next loads a class.
					allClassLoaders.put( loader, Boolean.TRUE );
				}
				
				// instrument
				byte[] results = InstrumenterProxy.instrument( className, loader, classfileBuffer, 0, classfileBuffer.length, false );
				return results;
			}
		}
		
		return null;
	}

	/**
	 * rerunInstrumentation(List) copies its elements into a ClassDefinition array, so lists passed
	 * to it must hold handles made here.
	 */
	public Object getReinstrumentHandle( Class jclass, byte[] instrumentedClass )
	{
		return new ClassDefinition (jclass, instrumentedClass);
	}

	public boolean rerunInstrumentation( List classes ) throws Exception
	{
		// Re-activate instrumentation for the given class(es).
		ClassDefinition[] definitions =
			(ClassDefinition[])classes.toArray( new ClassDefinition[ classes.size() ] );

		this.jdk15inst.redefineClasses( definitions );

		return false;
	}

	/**
	 * Counts redefined non-array, non-synthetic classes initiated by recorded loaders whose name
	 * equals className, or all of them when it is null; a class initiated by two loaders is
	 * counted twice, and an exception from reinstrumentClass ends the pass.
	 */
	public int rerunInstrumentation( String className ) throws Throwable
	{
		int count = 0;

		// collect all of the anchor class-loaders for which we have seen classes
		ArrayList classLoaderList;
		synchronized( allClassLoaders )
		{
			// Copy the entries under the lock so the loop can write to the map and redefine
			// classes without holding it.
			classLoaderList = new ArrayList( allClassLoaders.entrySet() );
		}

		for ( Iterator i = classLoaderList.iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)i.next();
			
			// has the class-loader been cached as uninteresting?
			if (entry.getValue() == Boolean.FALSE)
				continue;
			
			ClassLoader classLoader = (ClassLoader)entry.getKey();

			// try to find all classes associated with the class loader
			Class[] classList;
			try
			{
				classList = jdk15inst.getInitiatedClasses( classLoader );
			}
			catch (Exception e)
			{
				JavaProbe.getLog( ProbeClassFileTransformer.class ).warning( "Unable to find loaded class list for '"+classLoader+"' :" + e, e );
				
				// do not continue to try to re-instrument the given anchor ClassLoader
				synchronized (allClassLoaders)
				{
					// Marked FALSE rather than removed, so the skip above catches it on later
					// passes until transform marks it TRUE again.
					allClassLoaders.put( classLoader, Boolean.FALSE );
				}
				
				continue;
			}
				
			// loop over all of the classes
			for ( int j = 0; j < classList.length; j ++ )
			{
				Class jclass = classList[ j ];

				// we can skip all synthetic and array classes
				if ( !jclass.isArray() && !jclass.isSynthetic() ) {
					// only redefine when we have a className match
					if ( (className == null) || className.equals( jclass.getName() ) )
					{
						// do the redefine
						if ( reinstrumentClass( classLoader, jclass ) )
							count ++;
					}
				}
			}
		}

		JavaProbe.getLog( ProbeClassFileTransformer.class ).info( "Redefined " + count + " classes." );

		return count;
	}

	/**
	 * Rereads the class file through the loader's resources instead of reusing the loaded
	 * definition, so redefineClasses hands those bytes to transform for fresh instrumentation;
	 * returns false only when the resource cannot be found.
	 */
	private boolean reinstrumentClass( ClassLoader classLoader, Class jclass )
		throws IOException, ClassNotFoundException, UnmodifiableClassException
	{
		// get the class bytes from the class-loader's resource
		InputStream is = classLoader.getResourceAsStream( jclass.getName().replace('.','/') + ".class" );
		if (is == null)
		{
			JavaProbe.getLog( ProbeClassFileTransformer.class ).warning( "Unable to get InputStream for " + jclass.getName() + " in " + classLoader );
			return false;
		}

		// copy the stream to a byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamCopier.copy(is, baos, 4096);
		
		ClassDefinition classDef = new ClassDefinition( jclass, baos.toByteArray() );
		JavaProbe.getLog( ProbeClassFileTransformer.class ).debug( "About to re-instrument class " + jclass.getName() + " in " + classLoader );
		this.jdk15inst.redefineClasses( classDef );
		return true;
	}

}
