package org.vellario.ext.org.magicwerk.brownies.core.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for multi enums: values holding several constants of one enum, as an array of the enum. Their string
 * form lists the enum texts separated by commas, e.g. "RED,BLUE".
 */
public class MultiEnumHelper {

	public static boolean isMultiEnumClass(Class<?> cls) {
		return cls.isArray() && cls.getComponentType().isEnum();
	}

	/**
	 * Join texts with commas. Null elements are skipped.
	 *
	 * @param texts texts
	 * @return joined texts
	 */
	public static String join(String[] texts) {
		StringBuilder buf = new StringBuilder();
		for (String text : texts) {
			if (text != null) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(text);
			}
		}
		return buf.toString();
	}

	/**
	 * Split comma separated texts. Blanks around texts are removed, empty texts are skipped.
	 *
	 * @param str joined texts
	 * @return texts
	 */
	public static String[] split(String str) {
		List<String> texts = new ArrayList<>();
		for (String text : str.split(",")) {
			text = text.trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		return texts.toArray(new String[0]);
	}
}
