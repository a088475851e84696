/*
 * A FIFO of 0/1 flags: addLast returns the flag it evicts.
 */
package com.melsaro.diagnostics.common.modules.baseline;

interface EventWindow
{
	int addLast( int value );
	int removeFirst();
}
