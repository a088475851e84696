/*
 * Holds a sliding window of SIZE 0/1 flags in the low bits of one int, with bit SIZE-1 as the
 * oldest flag. addLast shifts in the newest flag and returns the flag leaving the window, so
 * callers can keep a running sum.
 */
package com.melsaro.diagnostics.common.modules.baseline;

// Event window kept as bits of a single int


public class BetterEventWindow implements EventWindow
{
	private final int SIZE;
	private final int FIRST_MASK;
	private int window = 0;

	public BetterEventWindow( int size )
	{
		// Keeping size at 31 or below keeps FIRST_MASK positive, so the "> 0" tests work.
		if ( size <= 0 || size >= 32 )
		{
			throw new IllegalArgumentException( "Size must be 1-31" );
		}
		SIZE = size;
		FIRST_MASK = 1 << (SIZE-1);
	}

	public int addLast( int value )
	{
		int ret = (window & FIRST_MASK) > 0 ? 1 : 0;
		window = window << 1;
		// Any value other than 1 is stored as 0.
		window |= value == 1 ? 1 : 0;
		return ret;
	}

	public void addFirst( int value )
	{
		// The window is masked to its SIZE bits and shifted right, which drops the newest flag
		// before the oldest slot is set.
		window = (window & ((FIRST_MASK << 1) - 1)) >> 1;
		window |= value == 1 ? FIRST_MASK : 0;
	}

	public int removeFirst()
	{
		int ret = (window & FIRST_MASK) > 0 ? 1 : 0;
		window = (window & ~FIRST_MASK) << 1;
		return ret;
	}

	void dump( int value )
	{
		int displayMask = 0x80000000;
		StringBuffer buf = new StringBuffer( 32+3 );
		for ( int c=1; c<=32; c++ )
		{
			buf.append( (value & displayMask) == 0 ? '0' : '1' );
			value <<= 1;
			if ( c%8==0 ) buf.append(' ');
			if ( c==22 ) buf.append('*');
		}
		System.out.println( buf );
	}

	@Override
	public String toString() 
	{
		int displayMask = 0x80000000;
		StringBuilder buf = new StringBuilder( 10 );
		int value = window;
		for ( int c=1; c<=32; c++ )
		{
			if ( c > 32-SIZE )
			{
				buf.append( (value & displayMask) == 0 ? '0' : '1' );
			}
			value <<= 1;
		}
		return buf.toString();
	}
}
