package mic.webserver.http;

class ThreadPool
{

TaskQueue queue = new TaskQueue();
/**
 * Initializes the thread pool.
 *
 * @param  numThreads  The number of threads in the pool
 */
public ThreadPool(int numThreads)
{
 int poolNumber = getPoolNumber();
 // The number from getPoolNumber gives each pool its own group and thread names, such as "Thread
 // Pool (2, 0)".
 ThreadGroup threadGroup = new ThreadGroup("Thread Pool - " + poolNumber);
 // A single Runnable instance is shared by all pool threads. They coordinate only through the
 // synchronized queue.
 Runnable target = new ThreadPoolRunnable();

 ClassLoader contextClassLoader = null;
		boolean haveModuleClassLoader = false;
        // Determine if the current class loader is a module class loader.
        try {
			// If the class loader that loaded this class belongs to the named module loader type,
			// it is passed on to the pool threads as their context loader. If that type cannot be
			// loaded, the exception is swallowed and threads keep their default loader.
			Class moduleClassLoaderClass = Class.forName("com.melsaro.lr.loading.ModuleLoader$ModuleClassLoader");
			contextClassLoader = this.getClass().getClassLoader();
			if (contextClassLoader != null && moduleClassLoaderClass.isInstance(contextClassLoader)) {
				haveModuleClassLoader = true;
			}
		} catch (Exception e) {
			// no op
		}
// Always start here the pool threads
 for (int i = 0; i < numThreads; i++)
 {
 Thread th = new Thread(threadGroup, target,
 "Thread Pool (" + poolNumber + ", " + i + ")");
	if (haveModuleClassLoader && contextClassLoader != null) {
		try {
			th.setContextClassLoader(contextClassLoader);
        } catch (SecurityException e) {
			System.out.println("ThreadPool.init: cannot set context classloader.");
        }
    }
 // Daemon threads do not keep the JVM alive once other threads finish.
 th.setDaemon(true);
 th.start();
 }
 }

private static int poolCount = 0;

/**
 * Returns the next unique number for creating a thread group.
 */
private static synchronized int getPoolNumber()
{
 return poolCount++;
 }
 public void enqueueTask(Task t)
 {
 queue.enqueue(t);
 }
 private class ThreadPoolRunnable implements Runnable
 {
 boolean shouldRun() { return true; }

 public void run()
 {
    // An interrupt while waiting is ignored, and the worker goes back to waiting for work.
    while (shouldRun())
    {
     try
     {
     Task t = queue.dequeue();
     t.execute();
     Thread.yield();
    }
    catch (InterruptedException ignored)
    {
    }
    catch (RuntimeException e)
    {
     System.out.println("ThreadPool: task failed: " + e);
    }
  }
 }
 }

/**
 * This is a circular buffer whose size stays a power of two, so "& sizeMask" performs the wrap.
 * For example, with size 8 and mask 7, index 7 advances to 0. One slot is always left unused so
 * that head == tail means empty.
 */
private static class TaskQueue
    {

    // I've chosen to use an array-based queue. I could
    // have used a linked list, but then I would
    // allocate/free memory on each enq/deq, and my
    // thinking was that a queue could be used
    // over and over for long periods of time between
    // reallocations. I pre-allocate to capacity of
    // 8 tasks; once capacity is achieved, the queue
    // increases its capacity to 16 tasks, and then 32, etc.
    // This reduces the number of reallocations.


    private Task[] tasks;
    private int head;
    private int tail = 0;
    private int size;
    private int sizeMask;



    TaskQueue()
        {
        head = 0;
        size = 8;
        sizeMask = size - 1;
        tasks = new Task[size];
        }

    /**
     * Adds a task to the queue.
     *
     * @param t The task to add to the queue used by threads in the pool
     * to retrieve work assignments
     */

    synchronized void enqueue(Task t)
        {
        // The slot at head is written first. The fullness check then tests whether advancing head
        // would reach tail.
        tasks[head] = t;
        if (isQueueFull())
            enlargeQueue();
        head = (head + 1) & sizeMask;
        notifyWaitingThread();
        }

    /**
     * Retrieves and removes next task off queue, or waits for a new
     * task if there are none on the queue.
     *
     * @return the next task in the queue
     */

    synchronized Task dequeue() throws InterruptedException
        {
        waitForNonEmpty();
        Task tk = tasks[tail];

		// This is used to release the task for GC
        tasks[tail] = null;
        // Clearing the slot before advancing tail means the queue keeps no reference to tasks that
        // have been handed out.
        tail = (tail + 1) & sizeMask;
        return(tk);
        }

    private void notifyWaitingThread()
        {
        // Wakes a single waiting thread for the newly added task
        notify();
        }

    private void waitForNonEmpty() throws InterruptedException
        {
        while (isQueueEmpty())
            wait();
        }

    private boolean isQueueEmpty()
        {
        return(head == tail);
        }

    private boolean isQueueFull()
        {
        return(((head + 1) & sizeMask) == tail);
        }

    /**
     * This runs under the enqueue lock. Doubling keeps the size a power of two, and the mask is
     * recomputed to match, for example 16 with mask 15.
     */
    private void enlargeQueue()
        {
        int newSize = 2 * size;
        Task[] temp = new Task[newSize];
        System.arraycopy(tasks, head, temp, 0, size - head);
        System.arraycopy(tasks, 0, temp, size - head, head);
        tail = 0;
        head = size - 1;
        size = newSize;
        sizeMask = newSize - 1;
        tasks = temp;
        }
    }

 public interface Task
 {
 public void execute();
 }
}
