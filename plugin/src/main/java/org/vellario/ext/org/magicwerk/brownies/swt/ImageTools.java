package org.vellario.ext.org.magicwerk.brownies.swt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Tools for loading and creating SWT images. The images belong to the caller, who must dispose them.
 */
public class ImageTools {

	static Display getDisplay() {
		Display display = Display.getCurrent();
		return (display != null) ? display : Display.getDefault();
	}

	public static Image createImage(int width, int height) {
		return new Image(getDisplay(), width, height);
	}

	public static Image createImage(ImageData imageData) {
		return new Image(getDisplay(), imageData);
	}

	public static Image createImageFromBytes(byte[] data) {
		return new Image(getDisplay(), new ByteArrayInputStream(data));
	}

	/**
	 * Load image from file.
	 *
	 * @param file path of image file
	 * @return image
	 */
	public static Image loadImage(String file) {
		return new Image(getDisplay(), file);
	}

	/**
	 * Load image from resource. The path is relative to the package of the class and may contain "..".
	 *
	 * @param cls class
	 * @param path relative path of resource
	 * @return image
	 */
	public static Image loadImage(Class<?> cls, String path) {
		String name = URI.create(cls.getPackageName().replace('.', '/') + "/" + path).normalize().getPath();
		try (InputStream in = cls.getClassLoader().getResourceAsStream(name)) {
			return new Image(getDisplay(), in);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Load image from URL.
	 *
	 * @param url URL of image
	 * @return image
	 */
	public static Image loadImageFromUrl(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new Image(getDisplay(), in);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
