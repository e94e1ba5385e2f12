/*
 * Checks spans: nested units of work started from the thread's Context that carry key/value data,
 * messages, a progress count and a status. Children are linked through firstChild, next and
 * lastChild. run ends a span when its code returns, and ending a span also ends its active
 * children. With inheritStatus, a parent takes the most severe status of its children. The helper
 * methods walk the child chain and turn status lists into severities for comparison.
 */
package org.vellario.ext.org.magicwerk.brownies.core.context;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.concurrent.ExecutorServiceTools.WorkerForkJoinPool;
import org.vellario.ext.org.magicwerk.brownies.core.status.Severity;
import org.vellario.ext.org.magicwerk.brownies.core.status.Status;

public class SpanTest {

	/**
	 * Follows the sibling chain from firstChild through next, so children come back in the order
	 * they were started.
	 */
	static IList<Span> children(Span span) {
		IList<Span> spans = GapList.create();
		for (Span s = span.firstChild; s != null; s = s.next) {
			spans.add(s);
		}
		return spans;
	}

	static IList<Severity> severities(IList<Status> statuses) {
		return statuses.map(Status::getSeverity);
	}

	@Test
	public void testNestedSpans() {
		// Data put on job is visible from its child: load's getAll holds both its own "line" entry
		// and job's "file" entry.
		Span job = Context.get().start("job").put("file", "a.txt").span();
		job.inheritStatus();
		job.run(() -> {
			Span load = job.start("load").put("line", 1).span();
			load.info("read");
			load.warn("empty line");
			assertEquals(Map.of("file", "a.txt", "line", 1), load.getAll());
			// Each progress call counts once, so 1500 calls leave progressCount at 1500.
			for (int i = 0; i < 1500; i++) {
				load.progress();
			}
			load.setStatus(Severity.WARN).end();

			// Inside the run, job.lastChild is the "save" span just started, so "saved" is
			// recorded on it.
			job.start("save").run(() -> job.lastChild.info("saved"));
		});

		// run ends job after the code returns, so job is no longer active. job's messages then
		// include those of its children in order.
		assertFalse(job.isActive());
		IList<Span> steps = children(job);
		assertEquals(List.of("load", "save"), steps.map(s -> s.name));
		Span load = steps.get(0);
		assertEquals(1, load.level - job.level);
		assertEquals(1500, load.progressCount);
		assertEquals(List.of("read", "empty line"), load.getMessages());
		assertEquals(List.of(Severity.INFO, Severity.WARN), severities(load.getStatusList()));
		assertEquals(List.of("read", "empty line", "saved"), job.getMessages());
		// job inherits the most severe status of its children
		assertEquals(Severity.WARN, job.status.getSeverity());
		// "save" logged only an info message and ended with INFO, so the WARN of job comes from
		// "load".
		assertEquals(Severity.INFO, steps.get(1).status.getSeverity());
		assertTrue(job.toString(Span.messagePrinter).contains("status=WARN"));
	}

	@Test
	public void testStatus() {
		// An explicit ok status is kept, it is not taken for "inherit"
		Span span = Context.get().start("ok").span();
		// Because the ok status was set explicitly, the span keeps INFO even though its child
		// ended with ERROR.
		span.setStatus(Status.ok());
		span.start("failing").span().end(Severity.ERROR);
		span.end();
		assertEquals(Severity.INFO, span.status.getSeverity());

		// An error ends the span with an error status and is propagated
		Span failing = Context.get().start("failing").span();
		RuntimeException error = new RuntimeException("broken");
		// run stores the thrown exception as the error status and rethrows the same instance.
		// callSafely instead swallows it and returns null.
		assertSame(error, assertThrows(RuntimeException.class, () -> failing.run(() -> {
			throw error;
		})));
		assertSame(error, failing.status.getError());
		assertEquals(Severity.ERROR, failing.status.getSeverity());
		assertTrue(failing.toString().contains("error=broken"));
		assertNull(Context.get().start("safe").callSafely(() -> {
			throw error;
		}));

		// Ending the parent ends its active children with the same status
		Span parent = Context.get().start("parent").span();
		Span child = parent.start("child").span();
		// Ending the parent with WARN also ends the still active child with WARN. After that,
		// ending the parent again or starting a child under it throws.
		parent.end(Severity.WARN);
		assertEquals(Severity.WARN, child.status.getSeverity());
		assertThrows(IllegalArgumentException.class, () -> parent.end(Severity.INFO));
		assertThrows(IllegalArgumentException.class, () -> parent.start("late"));
	}

	@Test
	public void testRemoveClosedSpans() {
		Context ctx = Context.get();
		int count = ctx.getMessageCount();
		// With removedClosedSpans set, ending a span drops its children and their messages, so the
		// count returns to its earlier value. The flag is reset in finally because Context.get()
		// returns a context shared by later tests.
		ctx.removedClosedSpans = true;
		try {
			Span span = ctx.start("removed").span();
			span.start("child").run(() -> span.lastChild.info("gone"));
			span.end();
			assertNull(span.firstChild);
			assertEquals(count, ctx.getMessageCount());
		} finally {
			ctx.removedClosedSpans = false;
		}
	}

	@Test
	public void testChildren() {
		List<Integer> elems = List.of(1, 2, 3, 4);

		Span seq = Context.get().start("seq").span();
		seq.inheritStatus();
		IList<Integer> seen = GapList.create();
		// One child span is started per element. The exception for 3 marks that child ERROR but
		// does not stop the loop, and seq inherits ERROR from it.
		seq.runChildrenSafely(elems, e -> {
			seen.add(e);
			if (e == 3) {
				throw new IllegalStateException();
			}
		});
		assertEquals(elems, seen);
		IList<Span> spans = children(seq);
		// The childCount of each child equals its one-based position among the children.
		assertEquals(List.of(1, 2, 3, 4), spans.map(s -> s.childCount));
		assertEquals(List.of(Severity.INFO, Severity.INFO, Severity.ERROR, Severity.INFO), spans.map(s -> s.status.getSeverity()));
		assertEquals(Severity.ERROR, seq.status.getSeverity());
		assertFalse(seq.isActive());

		Set<Integer> parallel = ConcurrentHashMap.newKeySet();
		Span par = Context.get().start("parallel").span();
		// The parallel order is not fixed, so results are compared as sets.
		par.runChildrenParallel(elems, parallel::add);
		assertEquals(Set.copyOf(elems), parallel);
		assertEquals(4, children(par).size());

		ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			Set<Integer> executed = ConcurrentHashMap.newKeySet();
			Context.get().start("executor").span().runChildrenParallel(executor, elems, executed::add);
			assertEquals(Set.copyOf(elems), executed);
		} finally {
			// The pool is shut down in finally so its threads are released even when an assertion
			// fails.
			executor.shutdown();
		}

		// Each thread of the pool has its own worker
		WorkerForkJoinPool<StringBuilder> pool = new WorkerForkJoinPool<>(2, StringBuilder::new);
		Map<StringBuilder, Thread> workers = new ConcurrentHashMap<>();
		Set<Integer> worked = ConcurrentHashMap.newKeySet();
		// computeIfAbsent binds each worker to the first thread that used it. The assertion fails
		// if the same worker ever shows up on a different thread.
		Context.get().start("pool").span().runChildrenParallel(pool, elems, (w, e) -> {
			assertSame(Thread.currentThread(), workers.computeIfAbsent(w, k -> Thread.currentThread()));
			worked.add(e);
		});
		assertEquals(Set.copyOf(elems), worked);
		pool.shutdown();
	}
}
