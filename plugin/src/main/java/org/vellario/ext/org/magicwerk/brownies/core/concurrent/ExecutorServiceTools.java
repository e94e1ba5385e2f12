package org.vellario.ext.org.magicwerk.brownies.core.concurrent;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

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

	/**
	 * Runs a task for each element of an iterable in parallel, with one thread per processor.
	 */
	public static class IterateExecutor {

		/**
		 * Runs the consumer for each element and waits until all have finished. The first exception thrown by a
		 * consumer is rethrown (wrapped if it is checked).
		 *
		 * @param elems    elements
		 * @param consumer task run for each element
		 */
		public <E> void executeConsumerGetValue(Iterable<E> elems, Consumer<E> consumer) {
			ExecutorService es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			try {
				List<Future<?>> futures = GapList.create();
				for (E elem : elems) {
					futures.add(es.submit(() -> consumer.accept(elem)));
				}
				for (Future<?> future : futures) {
					future.get();
				}
			} catch (ExecutionException e) {
				throw (e.getCause() instanceof RuntimeException) ? (RuntimeException) e.getCause() : new WrapperException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new WrapperException(e);
			} finally {
				es.shutdownNow();
			}
		}
	}
}
