package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tools for objects.
 */
public class ObjectTools {

	/**
	 * Compare pairs of fields, e.g. compareFields(a.x, b.x, a.y, b.y). The first pair which differs decides.
	 * Null is less than any other value.
	 *
	 * @param fields pairs of comparable fields
	 * @return comparison result of first differing pair, 0 if all pairs are equal
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareFields(Object... fields) {
		CheckTools.check(fields.length % 2 == 0, "Fields must be given in pairs");
		for (int i = 0; i < fields.length; i += 2) {
			Comparable c1 = (Comparable) fields[i];
			Object c2 = fields[i + 1];
			int cmp;
			if (c1 == null || c2 == null) {
				cmp = (c1 == null ? 0 : 1) - (c2 == null ? 0 : 1);
			} else {
				cmp = c1.compareTo(c2);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}
}
