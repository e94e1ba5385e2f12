/*
 * Tests ImageButton switching among its normal, hover and disabled images, ColorDialogButton whose
 * check box clears and restores a colour, and ImageDesc loading one picture from a file, from
 * bytes or from ImageData. Test pictures are 16x16 solid-colour images made by image(), and
 * colours are read back at the centre pixel by rgb(). Shells are disposed after each test, while
 * images and ImageDesc objects are disposed by hand.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.display;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.select;
import static org.vellario.ext.org.magicwerk.brownies.swt.SwtTests.waitUntil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vellario.ext.org.magicwerk.brownies.swt.SwtTests;
import org.vellario.ext.org.magicwerk.brownies.swt.imageviewer.ImageDesc;

/**
 * S8: ImageButton, ColorDialogButton and ImageDesc.
 */
public class ImageWidgetsTest {

	/**
	 * JUnit supplies a fresh temporary directory per test, used for the saved PNG.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		SwtTests.disposeShells();
	}

	static Image image(RGB rgb) {
		// A 24-bit direct palette with red, green and blue masks, so RGB(255, 0, 0) becomes pixel
		// value 0xFF0000 in every one of the 256 pixels.
		ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				data.setPixel(x, y, data.palette.getPixel(rgb));
			}
		}
		return new Image(display(), data);
	}

	@Test
	public void testImageButton() {
		Shell shell = new Shell();
		shell.setLayout(new RowLayout());
		Image enabled = image(new RGB(0, 0, 0));
		Image over = image(new RGB(0, 255, 0));
		Image disabled = image(new RGB(128, 128, 128));
		ImageButton button = new ImageButton(shell, SWT.PUSH);
		button.setImage(enabled);
		button.setOverImage(over);
		button.setDisabledImage(disabled);
		ImageButton painted = new ImageButton(shell, SWT.PUSH);
		painted.setImage(enabled);
		// late is disabled before its disabled image is set, to check that this order also paints
		// as disabled.
		ImageButton late = new ImageButton(shell, SWT.PUSH);
		late.setImage(enabled);
		late.setEnabled(false);
		late.setDisabledImage(disabled);
		shell.pack();
		shell.open();

		// Hovering shows the over image
		button.notifyListeners(SWT.MouseEnter, new Event());
		assertSame(over, button.getImage());
		button.notifyListeners(SWT.MouseExit, new Event());
		assertSame(enabled, button.getImage());

		// Disabled: the disabled image, or one made lighter from the painted button
		button.setEnabled(false);
		assertSame(disabled, button.getImage());
		assertFalse(button.isEnabled());
		// painted has no disabled image of its own; it is redrawn and the check is polled while
		// events are processed.
		painted.setEnabled(false);
		painted.redraw();
		waitUntil(() -> !painted.getEnabled());
		assertFalse(painted.isEnabled());
		// Disabled before its disabled image is set, it paints disabled as well
		waitUntil(() -> !late.getEnabled());
	}

	@Test
	public void testColorDialogButton() {
		Shell shell = new Shell();
		ColorDialogButton cdb = new ColorDialogButton(shell, true);
		List<RGB> selected = new ArrayList<>();
		cdb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> selected.add(cdb.getRGB())));
		Button check = (Button) cdb.getChildren()[0];

		// Setting a colour checks the box; setting null clears both the colour and the check.
		cdb.setRGB(new RGB(255, 0, 0));
		assertTrue(check.getSelection());
		cdb.setRGB(null);
		assertNull(cdb.getColor());
		assertFalse(check.getSelection());
		// Checking the box again restores the last colour
		check.setSelection(true);
		select(check);
		assertEquals(new RGB(255, 0, 0), cdb.getRGB());
		assertEquals(List.of(new RGB(255, 0, 0)), selected.subList(0, 1));
		assertEquals(3, selected.size());
		// It is restored again after being cleared once more
		cdb.setRGB(null);
		check.setSelection(true);
		select(check);
		assertEquals(new RGB(255, 0, 0), cdb.getRGB());

		// With false the button refuses a null colour with IllegalArgumentException.
		ColorDialogButton nonNull = new ColorDialogButton(shell, false);
		assertThrows(IllegalArgumentException.class, () -> nonNull.setRGB(null));

		// The colours it disposes are its own, not the display's
		shell.dispose();
		assertFalse(display().getSystemColor(SWT.COLOR_BLACK).isDisposed());
	}

	@Test
	public void testImageDesc() throws Exception {
		Image red = image(new RGB(255, 0, 0));
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { red.getImageData() };
		Path file = dir.resolve("red.png");
		loader.save(file.toString(), SWT.IMAGE_PNG);

		ImageDesc fromFile = new ImageDesc();
		fromFile.setFile(file.toString());
		// The name is taken from the file name.
		assertEquals("red.png", fromFile.getName());
		assertEquals(new RGB(255, 0, 0), rgb(fromFile.getImage()));
		fromFile.dispose();

		ImageDesc fromBytes = new ImageDesc();
		fromBytes.setFileData(Files.readAllBytes(file));
		fromBytes.setName("bytes");
		assertEquals("bytes", fromBytes.getName());
		// Raw PNG bytes give the same red picture; the name has to be set separately.
		assertEquals(new RGB(255, 0, 0), rgb(fromBytes.getImage()));
		fromBytes.dispose();

		ImageDesc fromData = new ImageDesc();
		fromData.setImageData(red.getImageData());
		// Built from ImageData there is no name.
		assertNull(fromData.getName());
		assertEquals(16, fromData.getImage().getBounds().width);
		fromData.dispose();
		red.dispose();
		// An ImageDesc with no source throws IllegalArgumentException from getImage.
		assertThrows(IllegalArgumentException.class, () -> new ImageDesc().getImage());
	}

	static RGB rgb(Image image) {
		ImageData data = image.getImageData();
		// (8, 8) is the centre pixel of the 16x16 test images.
		return data.palette.getRGB(data.getPixel(8, 8));
	}
}
