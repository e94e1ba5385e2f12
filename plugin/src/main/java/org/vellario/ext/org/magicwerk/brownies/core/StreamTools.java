package org.vellario.ext.org.magicwerk.brownies.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Handling of streams.
 */
public class StreamTools {

	/**
	 * Closes the stream if it is not null.
	 * An {@link IOException} is rethrown as {@link UncheckedIOException}.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
