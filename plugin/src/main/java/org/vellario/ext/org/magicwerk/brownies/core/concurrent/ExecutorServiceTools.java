package org.vellario.ext.org.magicwerk.brownies.core.concurrent;

import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Helpers for executor services.
 */
public class ExecutorServiceTools {

	/**
	 * Fork/join pool where each thread owns a worker object (e.g. a parser which is not thread-safe).
	 * The workers are created by the factory when a thread first asks for its worker.
	 *
	 * @param <W> type of worker
	 */
	public static class WorkerForkJoinPool<W> extends ForkJoinPool {

		final ThreadLocal<W> workers;

		/**
		 * @param parallelism number of threads
		 * @param factory     creates the worker for a thread
		 */
		public WorkerForkJoinPool(int parallelism, Supplier<W> factory) {
			super(parallelism);
			this.workers = ThreadLocal.withInitial(factory);
		}

		/**
		 * Runs the task in this pool and waits until it has finished. The task receives a supplier
		 * which returns the worker of the calling thread. Parallel streams used by the task run in
		 * this pool too.
		 * Exceptions thrown by the task are propagated.
		 *
		 * @param task task to run
		 */
		public void run(Consumer<Supplier<W>> task) {
			submit(() -> task.accept(workers::get)).join();
		}
	}
}
