package com.melsaro.diagnostics.ec.tree;

/**
 * <code>ThreadNode</code> holds, in order of arrival, the fragments one thread of a transaction
 * instance ran.
 */
public class ThreadNode extends ListNode {

	private final int threadId;

	/**
	 * Microsecond time of the last method event seen on this thread.
	 */
	public long lastMethodTime;

	public ThreadNode( int threadId ) {
		super();
		this.threadId = threadId;
	}

	public int getThreadId() {
		return threadId;
	}
}
