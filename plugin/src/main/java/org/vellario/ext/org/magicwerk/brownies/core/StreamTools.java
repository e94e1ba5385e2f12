package org.vellario.ext.org.magicwerk.brownies.core;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

	/**
	 * Opens the file for reading.
	 * A missing file is reported as {@link UncheckedIOException}.
	 */
	public static InputStream getFileInputStream(String file) {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns a stream reading the bytes.
	 */
	public static InputStream getInputStream(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}
}
