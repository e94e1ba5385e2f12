/*
 * Checks conditional functions and predicates, which return the result of the first clause whose
 * condition holds or else a default, and the evaluator that wraps them to count how often each
 * clause, the default and all calls were applied. sizes() builds a new function on each call, so
 * tests that change one instance do not affect others.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalEvaluator.ApplyCounter;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalEvaluator.ConditionalFunctionEval;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalEvaluator.ConditionalPredicateEval;

public class ConditionalTest {

	/**
	 * Clauses are tried in order: -1 matches "negative" before "< 10" is checked, and values from
	 * 10 up fall through to the default "large".
	 */
	static ConditionalFunction<Integer, String> sizes() {
		return new ConditionalFunction<Integer, String>("large")
				.add(i -> i < 0, "negative")
				.add(i -> i < 10, i -> "small " + i);
	}

	@Test
	public void testConditionalFunction() {
		ConditionalFunction<Integer, String> cf = sizes();
		assertEquals("negative", cf.apply(-1));
		assertEquals("small 5", cf.apply(5));
		assertEquals("large", cf.apply(50));

		// A nested conditional applies if one of its clauses applies
		ConditionalFunction<Integer, String> outer = new ConditionalFunction<Integer, String>()
				.add(new ConditionalFunction<Integer, String>().add(i -> i == 0, "zero"))
				.add(i -> i > 0, sizes());
		// outer has no default. -1 fails both the nested i == 0 clause and i > 0, so null comes
		// back. 50 reaches sizes() and gets its default.
		assertEquals("zero", outer.apply(0));
		assertEquals("large", outer.apply(50));
		assertNull(outer.apply(-1));

		// setFailOnDefault turns reaching the default into an exception. set then replaces all
		// clauses with one unconditional function, which leaves a single clause.
		cf.setFailOnDefault();
		assertThrows(IllegalArgumentException.class, () -> cf.apply(50));
		cf.set(i -> "any");
		assertEquals("any", cf.apply(-1));
		assertEquals(1, cf.getClauses().size());
	}

	@Test
	public void testConditionalEvaluator() {
		// Passing true makes each counter also record the values it saw. The four counters are
		// negative, small, default and total: 2, 0, 1 and 3 after -1, -2 and 50.
		ConditionalFunctionEval<Integer, String> eval = ConditionalEvaluator.eval(sizes(), true);
		assertEquals("negative", eval.apply(-1));
		assertEquals("negative", eval.apply(-2));
		assertEquals("large", eval.apply(50));

		IList<ApplyCounter<Integer>> counters = eval.getApplyCounters();
		assertEquals(List.of(2, 0, 1, 3), counters.map(ApplyCounter::getCount));
		assertEquals(List.of(-1, -2), counters.get(0).getValues());
		// The "small" clause is the only one never hit, so errorOnUnusedClauses throws until
		// apply(5) uses it.
		assertEquals(List.of(ApplyCounter.Type.CLAUSE), eval.getUnusedClauses().map(c -> c.type));
		assertTrue(eval.toString().contains("TOTAL 3"), eval.toString());
		assertThrows(IllegalArgumentException.class, eval::errorOnUnusedClauses);

		eval.setLog(true);
		assertEquals("small 5", eval.apply(5));
		assertTrue(eval.getUnusedClauses().isEmpty());
		eval.errorOnUnusedClauses();

		// The clauses of a conditional behind a clause are counted too
		ConditionalFunction<Integer, String> outer = new ConditionalFunction<Integer, String>()
				.add(i -> i >= 0, sizes());
		// The clauses of the nested sizes() get their own counters after the outer one. With
		// false, no values are recorded, so getValues returns null.
		ConditionalFunctionEval<Integer, String> outerEval = ConditionalEvaluator.eval(outer, false);
		assertEquals("small 1", outerEval.apply(1));
		assertEquals(List.of(0, 1, 0, 1, 1, 0, 1), outerEval.getApplyCounters().map(ApplyCounter::getCount));
		assertNull(outerEval.getApplyCounters().get(0).getValues());

		// The apply tree holds the clauses of a nested conditional below it or below its clause
		ConditionalFunction<Integer, String> nested = new ConditionalFunction<Integer, String>()
				.add(new ConditionalFunction<Integer, String>().add(i -> i == 0, "zero"))
				.add(i -> i > 0, sizes());
		// The first top-level node holds the nested zero clause, and the second holds the two
		// clauses of sizes().
		assertEquals(List.of(1, 2), ConditionalEvaluator.eval(nested, false).getApplyTree().getChildNodes()
				.map(n -> n.getChildNodes().size()));

		ConditionalPredicateEval<Integer> predEval = ConditionalEvaluator.eval(
				new ConditionalPredicate<Integer>().add(i -> i < 0, true).add(i -> i < 10, i -> i % 2 == 0), false);
		// -1 hits the first clause (true), 2 and 3 the even test (true, false), and 50 the default
		// (false). That gives counts of 1, 2, 1 and a total of 4.
		assertEquals(List.of(true, true, false, false), Stream.of(-1, 2, 3, 50).map(predEval::test).toList());
		assertEquals(List.of(1, 2, 1, 4), predEval.getApplyCounters().map(ApplyCounter::getCount));
	}
}
