package org.vellario.ext.org.magicwerk.brownies.core.context;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.status.Severity;
import org.vellario.ext.org.magicwerk.brownies.core.status.Status;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Context of the application: the tree of {@link Span}s and the messages recorded while they run.
 * There is one context, returned by {@link #get()}. Its root span (level 0) is created on the first
 * call of {@link #start(String)}; spans started from the context become children of the active span.
 * Messages are kept in one list, and each span knows the range of messages recorded while it was active.
 * <pre>
 * Context.get().start("load").put("file", file).run(() -&gt; { ... });
 * </pre>
 */
public class Context {

	/** Logger for the lines written when spans start and end, and for messages. */
	public static final Logger LOG = LoggerFactory.getLogger(Context.class);

	static final Context INSTANCE = new Context();

	/** If true, a span which ends drops its children and its messages. */
	public boolean removedClosedSpans;

	/** Root of all spans started from the context. */
	Span root;

	/** Span to which spans started from the context are added. */
	Span activeSpan;

	final IList<Severity> severities = GapList.create();
	final IList<String> messages = GapList.create();

	Context() {
	}

	/** @return the context */
	public static Context get() {
		return INSTANCE;
	}

	/**
	 * Define a new span as child of the active span.
	 *
	 * @param name name of span
	 * @return builder for the span
	 */
	public synchronized Span.Builder start(String name) {
		if (root == null) {
			root = new Span("root");
			activeSpan = root;
		}
		return activeSpan.start(name);
	}

	synchronized void setActiveSpan(Span span) {
		this.activeSpan = span;
	}

	/** Hook which is called whenever a span starts or ends. */
	void update() {
	}

	/**
	 * Add message with specified severity. The message is also logged.
	 */
	public synchronized void addMessage(Severity severity, String msg) {
		severities.add(severity);
		messages.add(msg);
		if (severity == Severity.ERROR) {
			LOG.error(msg);
		} else if (severity == Severity.WARN) {
			LOG.warn(msg);
		} else {
			LOG.info(msg);
		}
	}

	/** @return number of messages recorded */
	public synchronized int getMessageCount() {
		return messages.size();
	}

	/**
	 * @param start index of first message
	 * @param end   index after last message, -1 for all following messages
	 * @return messages in range
	 */
	public synchronized IList<String> getMessage(int start, int end) {
		return GapList.create(messages.subList(start, toEnd(end)));
	}

	/**
	 * @param start index of first message
	 * @param end   index after last message, -1 for all following messages
	 * @return a status with the severity of each message in range
	 */
	public synchronized IList<Status> getStatusList(int start, int end) {
		IList<Status> list = GapList.create();
		for (Severity severity : severities.subList(start, toEnd(end))) {
			list.add(Status.of(severity));
		}
		return list;
	}

	/**
	 * Removes the messages in range.
	 */
	public synchronized void clearMessages(int start, int end) {
		end = toEnd(end);
		severities.subList(start, end).clear();
		messages.subList(start, end).clear();
	}

	int toEnd(int end) {
		return (end == -1) ? messages.size() : end;
	}
}
