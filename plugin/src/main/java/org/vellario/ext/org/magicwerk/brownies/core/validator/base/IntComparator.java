/*
 * Orders Integer values ascending through one shared stateless instance; null arguments fail when
 * unboxed.
 */
package org.vellario.ext.org.magicwerk.brownies.core.validator.base;

import java.util.Comparator;

/**
 * Comparator for integers in natural order.
 */
public class IntComparator implements Comparator<Integer> {

	public static final IntComparator instance = new IntComparator();

	@Override
	public int compare(Integer i1, Integer i2) {
		return Integer.compare(i1, i2);
	}
}
