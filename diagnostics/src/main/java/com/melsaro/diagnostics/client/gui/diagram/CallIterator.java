/*
 * Walks the method-call shapes leaving one called-object shape, and whole subgraphs below it. The
 * constructor copies the caller's calls into an array that hasNext and next step through.
 * visitSubgraph keeps unfinished iterators on an explicit stack instead of recursing. Each call
 * target is reported to every visitor. A target is expanded into a new iterator only once per
 * walk.
 */
package com.melsaro.diagnostics.client.gui.diagram;

import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphIterator;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphVisitor;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CallIterator implements ISubgraphIterator
{
	CalledObjectShape caller = null;
	MethodCallShape[] calls = null;
	int index = 0;

	
	public CallIterator( CalledObjectShape aCaller )
	{
		caller = aCaller;
		// The array is sized from the count and filled from the caller's iterator, so later
		// changes to the caller's calls are not seen by this iterator.
		calls = new MethodCallShape[ caller.getMethodCallCount() ];
		Iterator methodCalls = caller.getMethodCallIterator();
		for( int i=0; i < calls.length && methodCalls.hasNext(); i++ )
			{
			calls[i] = (MethodCallShape)methodCalls.next();
			}
	}
	
	
	public ICalledObjectShape getCall()
	{
	return caller;
	}
	
	
	/**
	 * Equality is by identity of the caller, so an iterator equals its own caller shape or any
	 * other iterator over the same caller.
	 */
	public boolean equals( Object ob )
	{
	if( ob instanceof CalledObjectShape )
		{
		return caller == ob;
		}
	else if( ob instanceof CallIterator )
		{
		return caller == ((CallIterator)ob).caller;
		}
	return false;
	}

	
	public boolean hasNext()
	{
	return index < calls.length;
	}
	
	
	public Object next()
	{
	return calls[index++];
	}
	
	
	public void remove()
	{
	}
	
	// stack : Stack<CallIterator>
	// visitors : List<ISubgraphVisitor>
	protected void visitSubgraph( Stack stack, List visitors )
	{
	CallIterator iterator = this;
	CalledObjectShape baseShape = caller;
	CalledObjectShape calledShape = null;
	MethodCallShape methodRecordShape = null;
	ISubgraphVisitor[] visitor = null;
	Set expanded = new HashSet();
		
	try
	{
	visitor = (ISubgraphVisitor[]) visitors.toArray( new ISubgraphVisitor[visitors.size()] );
	}
	catch( ClassCastException cce )
	{
		LoggerManager.severe( "com.melsaro.opal.common.gui.diagram", 
							  "Error, invalid visitor specified to visitSubgraph",
							  new Exception() );
	}
	
	// walk the subgraph
	while( true )
		{
		if( iterator.hasNext() )
			{
			// go to the next call
			methodRecordShape = (MethodCallShape)iterator.next();
			// A target equal to baseShape is a call back to the walk's starting object and is
			// neither reported nor expanded.
			calledShape = (CalledObjectShape)methodRecordShape.getTarget();
			// skip calls without a target and calls back to the base object; an object reached
			// again is still reported to the visitors, but the expanded set stops a second descent
			if( calledShape != null && calledShape != baseShape  )
				{
				// notify the visitors
				boolean firstVisited = false;
				for( int i=0; i < visitor.length; i++ )
					{
					boolean ret = visitor[i].visit( calledShape, methodRecordShape, iterator );
					// Only the first visitor's return value decides whether to descend.
					// expanded.add is false for an object reached before, so a shared callee is
					// reported again but expanded once.
					if( ret && !firstVisited && expanded.add( calledShape ) )
						{
						CallIterator calledLinks = new CallIterator( calledShape );
						// Callees with no calls are not pushed, so every stacked iterator still
						// has work left.
						if( calledLinks.hasNext() )
							stack.push( calledLinks );
						}
					firstVisited = true;
					}
				}
			}
		else if( stack.empty() )
			{
			break;
			}
		else	// a subgraph completed
			{
			// The current caller's calls are used up, so the most recently pushed pending iterator
			// is resumed.
			iterator = (CallIterator)stack.pop();
			}
		}
	}
	
} //* class CallIterator
