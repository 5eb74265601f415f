/*
 * Runs submitted tasks on one shared pool of 15 threads that is created when the class loads;
 * extra tasks wait in a queue until a thread is free.
 */
package cn.valvolia.dealhead;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GLRequestExecutor {
	private static ExecutorService threadPool = null;

	private static final int THREAD_NUMBER = 15;

	static {
		threadPool = Executors.newFixedThreadPool(THREAD_NUMBER);
	}

	public static void doAsync(Runnable command) {
		threadPool.execute(command);
	}
}
