/*
 * Keeps one baseline per key in a size-bounded most-recently-used map, creating a
 * FirstNWindowBaseline the first time a key is tracked and feeding it every later sample. The
 * optional callback is wrapped as the map's max-size handler. track prints each sample and the
 * baseline state to standard output and returns the baseline's verdict.
 */
package com.melsaro.diagnostics.common.modules.baseline;

import com.melsaro.diagnostics.common.util.collections.MRUHashMap;

/**
 * Track a set of baselines with a maximum size.
 * As new baselines are added the more-recently-used ones remain in the collection.
 */
public class BaselineSet<T>
{
	private final MRUHashMap<T, Baseline> map;
	private final int maxBreachReported;

	final public static int DEFAULT_MAX_SIZE = 1000;

	public BaselineSet()
	{
		this( DEFAULT_MAX_SIZE );
	}

	public BaselineSet( int maxSize )
	{
		this(maxSize, null);
	}

	public BaselineSet( int maxSize, final BMMessage<T> messageCallBack )
	{
		// Integer.MAX_VALUE leaves the count of reported consecutive breaches effectively
		// unlimited.
		this( maxSize, Integer.MAX_VALUE, messageCallBack );
	}

	public BaselineSet( int maxSize, int maxBreachReported, final BMMessage<T> messageCallBack )
	{
		MRUHashMap.IMRUMessage<T, Baseline> mruHandler =
		(
			messageCallBack == null ? null :
			new MRUHashMap.IMRUMessage<T, Baseline>()
			{
				public boolean maxSizeReached( T key, Baseline value )
				{
					return messageCallBack.maxSizeReached( key, value );
				}
			}
		);
		// Both limits are clamped to at least 1, so a size or breach limit of 0 or below becomes
		// 1.
		maxSize = Math.max( maxSize, 1 );
		map = new MRUHashMap<T, Baseline>( maxSize, mruHandler );
		this.maxBreachReported = Math.max( maxBreachReported, 1 );
	}

	/**
	 * Track samples for a specific key used to set the baseline
	 */
	public boolean track( T key, double metricValue )
	{
		Baseline baseline = map.get(key);
		if ( baseline == null )
		{
			// Each new key gets its own baseline, limited to maxBreachReported consecutive
			// reported breaches.
			baseline = new FirstNWindowBaseline(maxBreachReported);
			map.put( key, baseline );
		}
		// This returns true while the baseline is still collecting its first samples.
		boolean withinBaseline = baseline.add(metricValue);
		if ( !withinBaseline )
		{
			System.out.println( "\nOutside baseline Start" );
			System.out.println( "Map Size: " + map.size() );
			System.out.println( key.hashCode() + " " + key.toString() );
			System.out.println( metricValue + " " + baseline );
			System.out.println( "Outside baseline End" );
		}
		else
		{
			System.out.println( "\nMap Size: " + map.size() );
			System.out.println( key.hashCode() + " " + key.toString() );
			System.out.println( metricValue + " " + baseline );
		}
		return withinBaseline;
	}

	public interface BMMessage<T> { boolean maxSizeReached( T key, Object value ); }
}
