package org.vellario.ext.org.magicwerk.brownies.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Handling of charsets.
 */
public class CharsetTools {

	/** Charset used if none is specified: UTF-8 */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
