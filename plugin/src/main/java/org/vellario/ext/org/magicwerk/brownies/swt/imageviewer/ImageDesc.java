package org.vellario.ext.org.magicwerk.brownies.swt.imageviewer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.vellario.ext.org.magicwerk.brownies.core.files.PathTools;
import org.vellario.ext.org.magicwerk.brownies.swt.ImageTools;

/**
 * Image description.
 */
public class ImageDesc {

	/**
	 * Name of image. If set to null, file name is used.
	 */
	private String name;

	/**
	 * Name of file for image.
	 */
	private String file;

	/**
	 * Image content as a byte array.
	 */
	private byte[] fileData;

	/**
	 * Image content as an SWT ImageData
	 */
	private ImageData imageData;

	/**
	 * SWT image.
	 */
	private transient Image image;

	public void setFile(String file) {
		this.file = file;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Explicit name wins, then the file name of file; null if neither is set.
	 */
	public String getName() {
		if (name != null) {
			return name;
		} else if (file != null) {
			return PathTools.getName(file);
		}
		return null;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Built once and cached; later setter calls do not change it. Source order is imageData, then
	 * fileData, then file; if none is set, it throws.
	 */
	public Image getImage() {
		if (image == null) {
			if (imageData != null) {
				image = ImageTools.createImage(imageData);
			} else if (fileData != null) {
				image = ImageTools.createImageFromBytes(fileData);
			} else if (file != null) {
				image = ImageTools.loadImage(file);
			} else {
				throw new IllegalArgumentException();
			}
		}
		return image;
	}

	/**
	 * The caller must call this to release the SWT image.
	 */
	public void dispose() {
		if (image != null) {
			image.dispose();
		}
	}
}
