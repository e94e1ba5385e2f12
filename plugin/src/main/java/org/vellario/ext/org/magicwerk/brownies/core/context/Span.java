package org.vellario.ext.org.magicwerk.brownies.core.context;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ExceptionTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.SmallMap;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ExecutorServiceTools;
import org.vellario.ext.org.magicwerk.brownies.core.status.Severity;
import org.vellario.ext.org.magicwerk.brownies.core.status.Status;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;
import org.vellario.ext.org.magicwerk.brownies.core.time.DurationTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Context allowing to structure your code into nested call trees (phases and steps).
 * This can be used to log execution traces.
 *
 * Output is done automatically using slf4j logger {@link Context#LOG}:
 * "&lt;&lt;" is logged when a span starts, "&gt;&gt;" when it ends.
 */
public class Span implements AutoCloseable {

	/** Builder for new span. */
	public static class Builder {
		final String name;
		final Span parent;
		SmallMap<String, Object> dataMap; // data as map
		Object dataObj; // data as object
		boolean showLog = true;
		int expectedChildren;

		/**
		 * Initialize builder with specified name and parent Span.
		 * @param name Span name
		 * @param parent parent span
		 */
		Builder(String name, Span parent) {
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Store specified key/value pair.
		 * @param key key
		 * @param value value
		 * @return this builder
		 */
		public Builder put(String key, Object value) {
			initMap().put(key, value);
			return this;
		}

		/**
		 * Store specified map.
		 * @param dataMap map data
		 * @return this builder
		 */
		public Builder putAll(Map<String, Object> dataMap) {
			initMap().putAll(dataMap);
			return this;
		}

		/**
		 * Return data map and create it if not present.
		 * @return data map
		 */
		SmallMap<String, Object> initMap() {
			if (dataMap == null) {
				dataMap = new SmallMap<>();
			}
			return dataMap;
		}

		/**
		 * Store specified object.
		 * @param dataObj object data
		 * @return this builder
		 */
		public Builder set(Object dataObj) {
			this.dataObj = dataObj;
			return this;
		}

		/**
		 * Define number of expected children. If specified, information is logged includeing total number,
		 * allowing so see which fraction already run.
		 * @param expectedChildren number of expected children
		 * @return this builder
		 */
		public Builder setExpectedChildren(int expectedChildren) {
			this.expectedChildren = expectedChildren;
			return this;
		}

		/**
		 * Define if logging should be done on start and on end.
		 * @param showLog show log
		 * @return this builder
		 */
		public Builder setShowLog(boolean showLog) {
			this.showLog = showLog;
			return this;
		}

		/**
		 * Get Span using defined properties.
		 * @return span
		 */
		public Span span() {
			// Each call creates, registers and activates a new child span. Every helper method
			// below calls span() again, so calling run twice on one builder creates two spans.
			return new Span(this);
		}

		// Helper methods

		/**
		 * Run code in a new Span, using defined builder for properties of the span.
		 * Exceptions are propagated.
		 *
		 * @param runnable Runnable to execute within Span
		 */
		public void run(Runnable runnable) {
			span().run(runnable);
		}

		/**
		 * Run code in a new Span, using defined builder for properties of the span.
		 * Exceptions are <b>not</b> propagated.
		 *
		 * @param runnable Runnable to execute within Span
		 */
		public void runSafely(Runnable runnable) {
			span().runSafely(runnable);
		}

		/**
		 * Call code in a new Span, using defined builder for properties of the span.
		 * Exceptions are propagated.
		 *
		 * @param callable Supplier to execute within Span
		 * @return return value of callable
		 */
		public <T> T call(Supplier<T> callable) {
			return span().call(callable);
		}

		/**
		 * Call code in a new Span, using defined builder for properties of the span.
		 * Exceptions are <b>not</b> propagated.
		 *
		 * @param callable Supplier to execute within Span
		 * @return return value of callable
		 */
		public <T> T callSafely(Supplier<T> callable) {
			return span().callSafely(callable);
		}

		/**
		 * For each element of collection coll, start a timed section and run runnable.
		 * @param coll collection to iterate
		 * @param runnable which will receive the next collection element
		 */
		public <T> void runChildren(Collection<T> coll, Consumer<T> runnable) {
			span().runChildren(coll, runnable);
		}

		/**
		 * For each element of collection coll, start a timed section and run runnable.
		 * Exceptions are <b>not</b> propagated.
		 *
		 * @param coll collection to iterate
		 * @param runnable which will receive the next collection element
		 */
		public <T> void runChildrenSafely(Collection<T> coll, Consumer<T> runnable) {
			span().runChildrenSafely(coll, runnable);
		}

		/**
		 * For each element of collection coll, start a timed section and run runnable in parallel.
		 * Exceptions are propagated.
		 *
		 * @param coll collection to iterate
		 * @param runnable which will receive the next collection element
		 */
		public <T> void runChildrenParallel(Collection<T> coll, Consumer<T> runnable) {
			span().runChildrenParallel(coll, runnable);
		}

		/**
		 * For each element of collection coll, start a timed section and run runnable in parallel.
		 * Exceptions are <b>not</b> propagated.
		 *
		 * @param coll collection to iterate
		 * @param runnable which will receive the next collection element
		 */
		public <T> void runChildrenSafelyParallel(Collection<T> coll, Consumer<T> runnable) {
			span().runChildrenSafelyParallel(coll, runnable);
		}

		/**
		 * For each element of collection coll, start a timed section and execute the provided Runnable in parallel.
		 * Parallel handling is delegated to the specified ExecutorService.
		 * Exceptions are <b>not</b> propagated.
		 *
		 * @param executor executor which runs the processing
		 * @param coll collection to iterate
		 * @param runnable which will receive the next collection element
		 */
		public <T> void runChildrenParallel(ExecutorService executor, Collection<T> coll, Consumer<T> runnable) {
			span().runChildrenParallel(executor, coll, runnable);
		}

		/**
		 * For each element of collection coll, start a timed section and execute the provided Runnable in parallel.
		 *
		 * @param pool pool which runs the processing and provides the workers
		 * @param coll collection to iterate
		 * @param runnable which will receive the worker and the next collection element
		 */
		public <W, T> void runChildrenParallel(ExecutorServiceTools.WorkerForkJoinPool<W> pool, Collection<T> coll, BiConsumer<W, T> runnable) {
			span().runChildrenParallel(pool, coll, runnable);
		}
	}

	/**
	 * Built with the private constructor, so init() never runs. It has no parent, level 0 and
	 * endTime 0, so it reports itself as active. Its progress() does nothing.
	 */
	static final Span DEAD = new Span() {
		@Override
		public void progress() {

		}
	};

	static final Logger LOG = LoggerFactory.getLogger(Span.class);

	/** Span name. */
	final String name;

	/** Parent Span. Null for a root span. */
	final Span parent;

	/** Define if logging should be done on start and on end. */
	boolean showLog = true;

	/** Define if status log should be shown on error. */
	boolean showLogOnError = true;

	/** If true, running safely also catches throwables which are not exceptions. */
	boolean safeOnThrowable = false;

	/** Print stack for closed Span. */
	boolean showStackOnError = true;

	/** Number of expected children. */
	int expectedChildren;

	boolean sibling;

	/** Span level (top is 0). */
	int level;

	/** Print level (reduced on closing). */
	int printLevel;

	/** First child Span. */
	Span firstChild;

	/** Last child span. */
	Span lastChild;

	/** Previous sibling. */
	Span prev;

	/** Next sibling. */
	Span next;

	/**
	 * The number of children started so far. It supplies each child's childCount.
	 */
	AtomicInteger startedChildren = new AtomicInteger();

	/** Index of child. */
	int childCount;

	/** Span start time (in ms). */
	long startTime;

	/** Log start index. */
	int startIndex;

	/** Span end time (in ms). */
	long endTime;

	/** Log end index. */
	int endIndex = -1;

	/** Status of step. */
	Status status;

	/** Object data. */
	Object dataObj;

	/** Map data. */
	SmallMap<String, Object> dataMap;

	/**
	 * The number of progress() calls so far.
	 */
	int progressCount;

	/**
	 * -1 means no expected total, and progress is logged as a plain count.
	 */
	int progressEnd = -1;

	/** Number of progress calls between two progress logs. */
	int progressRate = 1000;

	/** Next progress count which will trigger logging. */
	int nextProgressCount;

	/**
	 * The time at which progressRate was last recalculated.
	 */
	long prevProgressTime;

	// -----------------------------------------------------------------------

	private Span() {
		this.name = null;
		this.parent = null;
	}

	/**
	 * Create an initialize Span.
	 * @param name name
	 */
	Span(String name) {
		this.name = name;
		this.parent = null;
		init();
	}

	/**
	 * Create an initialize Span using specified builder.
	 * @param builder builder
	 */
	Span(Builder builder) {
		this.name = builder.name;
		this.parent = builder.parent;
		// The builder's map is handed over, not copied. Later puts on the builder also change this
		// span's data.
		this.dataMap = builder.dataMap;
		this.dataObj = builder.dataObj;

		this.showLog = builder.showLog;
		this.expectedChildren = builder.expectedChildren;
		init();
	}

	/**
	 * Initialize Span instance (register in parent, initialize fields).
	 */
	void init() {
		Context ctx = Context.get();

		this.startTime = getTime();
		startIndex = ctx.getMessageCount();

		if (parent != null) {
			level = parent.level + 1;
			// The atomic counter gives each child a distinct 1-based number even when children
			// start from parallel stream threads. The Printer shows it as "child=i/n".
			childCount = parent.startedChildren.incrementAndGet();

			// Add new child to parent span, children may start from parallel stream threads
			synchronized (parent) {
				if (parent.lastChild == null) {
					parent.firstChild = this;
					parent.lastChild = this;
				} else {
					parent.lastChild.next = this;
					prev = parent.lastChild;
					parent.lastChild = this;
				}
			}
			ctx.setActiveSpan(this);

			// Inherit settings from parent, logging stays hidden if parent hides it
			if (showLog && !parent.showLog) {
				showLog = parent.showLog;
			}
			// These two flags are always copied from the parent. Values set on this span are only
			// kept if changed after construction.
			safeOnThrowable = parent.safeOnThrowable;
			showStackOnError = parent.showStackOnError;
		}
		printLevel = level;

		// The start line is written while printLevel equals level. It is raised afterwards, so
		// output between start and end sits one level deeper. doEnd lowers it again before writing
		// the end line.
		update(true);

		printLevel++;
		prevProgressTime = startTime;
		nextProgressCount = progressRate;
	}

	/**
	 * Return if Span is still active, i.e. not ended.
	 * @return if Span is active
	 */
	public boolean isActive() {
		// endTime is set only in doEnd, so 0 means not yet ended.
		return endTime == 0L;
	}

	/**
	 * Progress.
	 */
	public void progress() {
		progressCount++;
		if (progressCount >= nextProgressCount) {
			// Logging happens before the time check. While the clock has not moved,
			// nextProgressCount stays the same, so every call in that millisecond logs again.
			logProgress();

			long time = getTime();
			long timeUsed = time - prevProgressTime;

			// If called twice in same millisecond, no update
			if (timeUsed == 0L) {
				return;
			}
			prevProgressTime = time;

			// timeUsed is at least 1 ms here
			long countUsed = progressCount - (nextProgressCount - progressRate);
			// Sets the new rate to calls per second, so the next log comes about one second later.
			// Example: the first threshold is 1000; if 1000 calls took 250 ms, the rate is 1000 *
			// 1000 / 250 = 4000, and the next log is at count 5000.
			progressRate = (int) (countUsed * 1000L / timeUsed);
			nextProgressCount = progressCount + progressRate;
		}
	}

	public void progressEnd(int end) {
		progressEnd = end;
	}

	void logProgress() {
		// -1 means no total was set with progressEnd.
		if (progressEnd == -1) {
			LOG.info("Progress {}", progressCount);
		} else {
			// The total shown is never below the count. Example: 1200 calls with an end of 1000
			// logs "Progress 1200/1200".
			int end = Math.max(progressCount, progressEnd);
			LOG.info("Progress {}/{}", progressCount, end);
		}
	}

	/**
	 * Return duration in ms.
	 * @return duration in ms
	 */
	public long getDuration() {
		if (isActive()) {
			return getTime() - startTime;
		}
		return endTime - startTime;
	}

	/**
	 * Return current time in ms.
	 * @return time in ms
	 */
	long getTime() {
		// nanoTime is monotonic but has no fixed origin. Only differences between these values,
		// truncated to whole milliseconds, mean anything.
		return System.nanoTime() / 1_000_000L;
	}

	// -----------------------------------------------------------------------

	/**
	 * Define number of expected children. If specified, information is logged includeing total number,
	 * allowing so see which fraction already run.
	 * @param expectedChildren number of expected children
	 * @return this
	 */
	public Span setExpectedChildren(int expectedChildren) {
		this.expectedChildren = expectedChildren;
		return this;
	}

	/**
	 * Define if logging should be done on start and on end.
	 * @param showLog show log
	 * @return this
	 */
	public Span setShowLog(boolean showLog) {
		this.showLog = showLog;
		return this;
	}

	/**
	 * Define if status log should be shown on error.
	 * @param showLogOnError show log on error
	 * @return this
	 */
	public Span setShowLogOnError(boolean showLogOnError) {
		this.showLogOnError = showLogOnError;
		return this;
	}

	/**
	 * Define whether running safely also catches throwables which are not exceptions,
	 * e.g. NoClassDefFoundError.
	 *
	 * @param safeOnThrowable safe on throwable
	 * @return this
	 */
	public Span setSafeOnThrowable(boolean safeOnThrowable) {
		this.safeOnThrowable = safeOnThrowable;
		return this;
	}

	/**
	 * Define if the stack trace should be printed if this Span ended with an error.
	 *
	 * @param showStackOnError show stack on error
	 * @return this
	 */
	public Span setShowStackOnError(boolean showStackOnError) {
		this.showStackOnError = showStackOnError;
		return this;
	}

	// -----------------------------------------------------------------------

	/**
	 * Store specified key/value pair.
	 * @param key key
	 * @param value value
	 * @return this span
	 */
	public Span put(String key, Object value) {
		initMap().put(key, value);
		return this;
	}

	public Span putAndClear(String key, Object value) {
		initMap().putAndClear(key, value);
		return this;
	}

	/**
	 * Return data map and create it if not yet present.
	 * @return data map
	 */
	SmallMap<String, Object> initMap() {
		if (dataMap == null) {
			dataMap = new SmallMap<>();
		}
		return dataMap;
	}

	/**
	 * Get data for specified key. This is the information which can be passed to the span on start
	 * and which can also directly be collected during span processing.
	 * Only the data of this particular span instance is returned.
	 * @param key key
	 * @return value
	 */
	public Object get(String key) {
		if (dataMap == null) {
			return null;
		}
		return dataMap.get(key);
	}

	/**
	 * Return data of current span in a map (can be empty).
	 * Only the data of this particular span instance is returned.
	 * @return data map
	 */
	public Map<String, Object> get() {
		if (dataMap == null) {
			return Collections.emptyMap();
		}
		// Returns the span's own map instance.
		return dataMap;
	}

	/**
	 * Get data for this and all parent spans except the top level span. The data of the parents is first returned,
	 * so it is replaced by data of the children.
	 * @return data map for this and all parent spans
	 */
	public Map<String, Object> getAll() {
		IList<Map<String, Object>> maps = GapList.create();
		Span span = this;
		// The loop stops at level 0, so the top-level span's data is never included. Example: for
		// root > A{x=1} > B{x=2, y=3}, calling it on B gives {x=2, y=3}.
		while (span.level != 0) {
			maps.add(span.get());
			span = span.parent;
		}
		// Parents come first so that child values overwrite them in the LinkedHashMap.
		maps.reverse();

		Map<String, Object> map = new LinkedHashMap<>();
		for (Map<String, Object> m : maps) {
			map.putAll(m);
		}
		return map;
	}

	// -----------------------------------------------------------------------

	/**
	 * This will end this Span.
	 * @param error if null use default status, else an error status for this error
	 * @return parent Span
	 */
	public Span end(Throwable error) {
		if (error == null) {
			return end();
		} else {
			return end(Status.error(error));
		}
	}

	/**
	 * This will end this Span. If a status has been set, it is kept.
	 * If the status is inherited, the most severe status of the direct children is used
	 * (or Status.ok() if there are no children). Otherwise Status.ok() is used.
	 *
	 * @return parent Span
	 */
	public Span end() {
		return doEnd(null);
	}

	/**
	 * This will end this Span using the specified status.
	 * Active child Spans are ended with the same status.
	 * @param severity severity
	 * @return parent Span
	 */
	public Span end(Severity severity) {
		return end(Status.of(severity));
	}

	/**
	 * This will end this Span using the specified status.
	 * Active child Spans are ended with the same status.
	 * @param status Span status
	 * @return parent Span
	 */
	public Span end(Status status) {
		// Only this path checks for an active span. end() and close() on an ended span just return
		// the parent.
		CheckTools.check(isActive(), "Span must be active");
		return doEnd(status);
	}

	/**
	 * Explicitly set status of Span.
	 *
	 * @param severity severity
	 * @return this
	 */
	public Span setStatus(Severity severity) {
		return setStatus(Status.of(severity));
	}

	/**
	 * Explicitly set status of Span.
	 *
	 * @param status status
	 * @return this
	 */
	public Span setStatus(Status status) {
		this.status = status;
		return this;
	}

	/**
	 * Inherit Status of Span when it ends from status of child spans.
	 *
	 * @return this
	 */
	public Span inheritStatus() {
		this.status = INHERIT_STATUS;
		return this;
	}

	Span endForce(Throwable t) {
		if (t == null) {
			// Without an error, a forced end uses INFO rather than the default ok status.
			return doEnd(Status.of(Severity.INFO));
		} else {
			return doEnd(Status.error(t));
		}
	}

	/**
	 * Magic value to define that Span status is to be inherited from status of children.
	 */
	static final Status INHERIT_STATUS = Status.ok();

	Span doEnd(Status status) {
		Span span;

		// If this Span has current children which are active, close them using same status
		Span child = lastChild;
		if (child != null && child.isActive()) {
			// Close active child (this will close completely nested children)
			child.doEnd(status);
		}

		// If this Span has been closed already (e.g. by children span), do nothing
		if (! isActive()) {
			return parent;
		}

		// Set status
		this.endTime = getTime();
		if (status != null) {
			this.status = status;
		}
		else if (this.status == INHERIT_STATUS) {
			// Inherit status
			if (this.firstChild == null) {
				// No children, use default status (OK)
				this.status = Status.ok();
			} else {
				// Use max severity of children
				span = firstChild;
				// Starts from INFO, so the result is at least INFO. A child without a status has
				// not ended yet. It is reported as a warning and left out of the combined
				// severity.
				Severity s = Severity.INFO;
				while (span != null) {
					if (span.status != null) {
						s = s.combine(span.status.getSeverity());
					} else {
						LOG.warn("-- UNCLOSED SPAN DETECTED --");
					}
					span = span.next;
				}
				this.status = Status.of(s);
			}
		} else {
			// If explicitly set, use defined status, else default status OK
			if (this.status == null) {
				this.status = Status.ok();
			}
		}
		assert (this.status != null);

		// The status is fixed before the end line is written, so update() can log it at the
		// matching ERROR, WARN or INFO level.
		printLevel--;
		update(false);

		Context ctx = Context.get();
		// endIndex is taken after the end line, so getMessages() and getStatusList() cover
		// everything recorded while the span was active.
		endIndex = ctx.getMessageCount();
		ctx.setActiveSpan(parent);

		// When enabled, the ended span drops its children and its messages. Its child links and
		// its message range are then no longer available.
		if (ctx.removedClosedSpans) {
			firstChild = null;
			lastChild = null;
			ctx.clearMessages(startIndex, endIndex);
		}

		return parent;
	}

	/**
	 * Define a new child Span. If needed, data can be specified with put() or set().<br>
	 * Example usage<br>
	 * <pre>
	 * Span span = ctx.start(...).put(key, data).span();
	 * span.run(() -> {
	 *    doSomething();
	 * });
	 * </pre>
	 * @param name name
	 * @return builder for span
	 */
	public Builder start(String name) {
		// Children can only be added to a span that has not ended.
		CheckTools.check(isActive(), "Span must be active");
		return new Builder(name, this);
	}

	/**
	 * If span is active, end it.
	 */
	@Override
	public void close() {
		if (isActive()) {
			end();
		}
	}

	// -----------------------------------------------------------------------

	public IList<Status> getStatusList() {
		return Context.get().getStatusList(startIndex, endIndex);
	}

	public IList<String> getMessages() {
		return Context.get().getMessage(startIndex, endIndex);
	}

	// -----------------------------------------------------------------------

	public IList<Span> getActiveSpans() {
		IList<Span> spans = GapList.create();
		Span span = this;
		while (span != null) {
			spans.add(span);
			span = span.parent;
		}
		// Unlike getAll(), this includes the root. The list runs from the root to this span.
		spans.reverse();
		return spans;
	}

	// -----------------------------------------------------------------------

	/**
	 * Add message with severity INFO.
	 * @param msg message
	 */
	public void info(String msg) {
		message(Severity.INFO, msg);
	}

	public void warn(String msg) {
		message(Severity.WARN, msg);
	}

	public void error(String msg) {
		message(Severity.ERROR, msg);
	}

	public void message(Severity status, String msg) {
		Context.get().addMessage(status, msg);
	}

	// -----------------------------------------------------------------------

	/**
	 * Run code in this Span. Exceptions are propagated.
	 * @param runnable Runnable to execute
	 */
	public void run(Runnable runnable) {
		doRun(runnable, false);
	}

	/**
	 * Run code in this Span. Exceptions are <b>not</b> propagated.
	 * @param runnable Runnable to execute
	 */
	public void runSafely(Runnable runnable) {
		doRun(runnable, true);
	}

	void doRun(Runnable runnable, boolean safely) {
		doCall(() -> {
			runnable.run();
			return null;
		}, safely);
	}

	/**
	 * For each element of collection coll, start a timed section and run consumer.
	 * Exceptions are propagated.
	 *
	 * @param coll collection to iterate
	 * @param consumer which will receive the next collection element
	 */
	public <T> void runChildren(Collection<T> coll, Consumer<T> consumer) {
		doRunChildren(coll, consumer, false, false);
	}

	/**
	 * For each element of collection coll, start a timed section and run consumer.
	 * Exceptions are <b>not</b> propagated.
	 *
	 * @param coll collection to iterate
	 * @param consumer which will receive the next collection element
	 */
	public <T> void runChildrenSafely(Collection<T> coll, Consumer<T> consumer) {
		doRunChildren(coll, consumer, true, false);
	}

	/**
	 * For each element of collection coll, start a timed section and run consumer in parallel.
	 * Exceptions are propagated.
	 *
	 * @param coll collection to iterate
	 * @param consumer which will receive the next collection element
	 */
	public <T> void runChildrenParallel(Collection<T> coll, Consumer<T> consumer) {
		doRunChildren(coll, consumer, false, true);
	}

	/**
	 * For each element of collection coll, start a timed section and run consumer in parallel.
	 * Exceptions are <b>not</b> propagated.
	 *
	 * @param coll collection to iterate
	 * @param consumer which will receive the next collection element
	 */
	public <T> void runChildrenSafelyParallel(Collection<T> coll, Consumer<T> consumer) {
		doRunChildren(coll, consumer, true, true);
	}

	<T> void doRunChildren(Collection<T> coll, Consumer<T> consumer, boolean safely, boolean parallel) {
		// Sets expectedChildren on this span, so each child's line shows its position as
		// "child=i/n", where n is coll.size().
		setExpectedChildren(coll.size());
		run(() -> {
			Stream<T> stream = parallel ? coll.parallelStream() : coll.stream();
			stream.forEach(elem -> {
				// Each child gets this span's name and runs inside this span. This span ends with
				// the enclosing run() after the whole stream has finished.
				start(name).span().doRun(() -> consumer.accept(elem), safely);
			});
		});
	}

	/**
	 * For each element of collection coll, start a timed section and execute the provided consumer in parallel.
	 * Parallel handling is delegated to the specified ExecutorService.
	 * Exceptions are <b>not</b> propagated.
	 *
	 * @param executor executor which runs the processing
	 * @param coll collection to iterate
	 * @param consumer which will receive the next collection element
	 */
	public <T> void runChildrenParallel(ExecutorService executor, Collection<T> coll, Consumer<T> consumer) {
		boolean safely = false;
		setExpectedChildren(coll.size());
		run(() -> {
			Future<?> future = executor.submit(() -> {
				coll.parallelStream().forEach(elem -> {
					start(name).span().doRun(() -> consumer.accept(elem), safely);
				});
			});
			// Waits for the children, which can only start while this span is active. A failure
			// stays in the future, as exceptions are not propagated.
			try {
				future.get();
			} catch (ExecutionException e) {
				// not propagated
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * For each element of collection coll, start a timed section and execute the provided consumer in parallel.
	 *
	 * @param pool pool which runs the processing and provides the workers
	 * @param coll collection to iterate
	 * @param consumer which will receive the worker and the next collection element
	 */
	public <T, W> void runChildrenParallel(ExecutorServiceTools.WorkerForkJoinPool<W> pool, Collection<T> coll, BiConsumer<W, T> consumer) {
		boolean safely = false;
		setExpectedChildren(coll.size());
		run(() -> {
			pool.run(ws -> {
				coll.parallelStream().forEach(elem -> {
					W w = ws.get();
					start(name).span().doRun(() -> consumer.accept(w, elem), safely);
				});
			});
		});
	}

	// -----------------------------------------------------------------------

	/**
	 * Call specified Supplier in Span. Exceptions are propagated.
	 *
	 * @param callable Supplier to execute within span
	 * @return Return value of Supplier
	 */
	public <T> T call(Supplier<T> callable) {
		return doCall(callable, false);
	}

	/**
	 * Call specified Supplier in Span. Exceptions are <b>not</b> propagated.
	 *
	 * @param callable Supplier to execute within span
	 * @return Return value of Supplier
	 */
	public <T> T callSafely(Supplier<T> callable) {
		return doCall(callable, true);
	}

	<T> T doCall(Supplier<T> callable, boolean safely) {
		try {
			T t = callable.get();
			this.end();
			return t;
		} catch (Throwable t) {
			end(t);
			if (safely) {
				// In safe mode only Exception subclasses are swallowed, unless safeOnThrowable is
				// set. Errors are rethrown after the span has ended.
				if (! safeOnThrowable && ! (t instanceof Exception)) {
					throw t;
				}
				// A swallowed failure returns null, so callers of callSafely cannot tell it apart
				// from a null result.
				return null;
			} else {
				throw t;
			}
		}
	}

	// -----------------------------------------------------------------------

	void update(boolean begin) {
		// Logging is skipped when hidden or when INFO is disabled, but Context.update() still runs
		// every time.
		if (showLog && Context.LOG.isInfoEnabled()) {
			String op = begin ? "<<" : ">>";
			String msg = updatePrinter.print(this);
			// At start the status is still null, so the "<<" line is logged at INFO.
			Severity severity = (status != null ? status.getSeverity() : Severity.INFO);
			if (severity == Severity.ERROR) {
				Context.LOG.error("{} {}", op, msg);
			} else if (severity == Severity.WARN) {
				Context.LOG.warn("{} {}", op, msg);
			} else {
				Context.LOG.info("{} {}", op, msg);
			}
		}
		Context.get().update();
	}

	@Override
	public String toString() {
		return toString(defaultPrinter);
	}

	public String toString(Printer printer) {
		return printer.print(this);
	}

	/** Printer used by toString(). */
	static Printer defaultPrinter = new Printer();

	/**
	 * The start line omits the duration, which would only be about 0 ms.
	 */
	static Printer updatePrinter = new Printer().setPrintDurationIfActive(false);

	static Printer messagePrinter = new Printer().setPrintMessage(true);

	/**
	 * Never prints stack traces, whatever each span's own setting is.
	 */
	static Printer inactivePrinter = new Printer().setForceShowStackOnError(false);

	/**
	 * Printer allows to customize printing which Span to format as a line of text.
	 */
	public static class Printer {
		boolean printDurationIfActive = true;
		boolean printMessages = false;
		Boolean forceShowStackOnError = null;

		public Printer setPrintMessage(boolean printMessages) {
			this.printMessages = printMessages;
			return this;
		}

		public Printer setPrintDurationIfActive(boolean printDurationIfActive) {
			this.printDurationIfActive = printDurationIfActive;
			return this;
		}

		public Printer setForceShowStackOnError(Boolean forceShowStackOnError) {
			this.forceShowStackOnError = forceShowStackOnError;
			return this;
		}

		public String print(Span span) {
			String str = "";

			// Print data
			Map<String, Object> map = span.get();
			if (! map.isEmpty()) {
				str += " " + map.toString();
			}
			// An expectedChildren of 0 means unknown, and then no child index is printed.
			if (span.parent != null && span.parent.expectedChildren != 0) {
				str += " child=" + span.childCount + "/" + span.parent.expectedChildren;
			}

			if (span.isActive()) {
				if (printDurationIfActive) {
					str += " " + DurationTools.formatMillis(span.getDuration());
				}
			} else {
				// Print status and duration
				String duration = DurationTools.formatMillis(span.getDuration());
				str += " status=" + span.status + ", duration= " + duration;
				// Status is non-null here, because doEnd always sets it before the span stops
				// being active.
				Throwable error = span.status.getError();
				if (error != null) {
					str += ", error=" + error.getMessage();
				}

				// Print stack trace
				if (error != null) {
					boolean showStackOnError = span.showStackOnError;
					// A non-null force value overrides the span's own setting in either direction.
					if (forceShowStackOnError != null) {
						showStackOnError = forceShowStackOnError;
					}
					if (showStackOnError) {
						// Optionally remove exception which is already contained in the called Span
						Span lastChild = span.lastChild;
						// This only looks at the last child, and only if that child prints stacks
						// itself.
						Throwable errorPrinted = (lastChild != null && lastChild.showStackOnError ? lastChild.status.getError() : null);
						if (! ExceptionTools.isCause(error, errorPrinted)) {
							// Print stack only if it has not already been printed by the last child
							str += "\n" + ExceptionTools.getStackTrace(span.status.getError());
						}
					}
				}
			}

			// Raw print messages
			if (printMessages) {
				IList<String> msgs = span.getMessages();
				for (String msg : msgs) {
					str += "\n" + TextTools.removeEol(msg);
				}
			}

			// Add span name
			if (str.isEmpty()) {
				return span.name;
			} else {
				return span.name + ":" + str;
			}
		}

	}

}
