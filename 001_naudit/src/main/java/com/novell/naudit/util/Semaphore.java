package com.novell.naudit.util;

/**
 * Counting semaphore whose acquire waits without a checked exception.
 */
public class Semaphore
{
	private final java.util.concurrent.Semaphore permits;

	public Semaphore(int count)
	{
		permits = new java.util.concurrent.Semaphore(count);
	}

	public void acquire()
	{
		permits.acquireUninterruptibly();
	}

	public void release()
	{
		permits.release();
	}
}
