package org.vellario.ext.org.magicwerk.brownies.swt;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Tools for SWT text controls.
 */
public class TextTools {

	/**
	 * Let files be dropped on the text: the text is set to the path of the dropped file.
	 *
	 * @param text text control
	 * @param multiple if true, the paths of all dropped files are set, separated by the path separator, else only
	 *            the first
	 */
	public static void addAcceptFileDrops(Text text, boolean multiple) {
		DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent e) {
				e.detail = DND.DROP_COPY;
			}

			@Override
			public void drop(DropTargetEvent e) {
				String[] files = (String[]) e.data;
				if (files != null && files.length > 0) {
					text.setText(multiple ? String.join(File.pathSeparator, files) : files[0]);
				}
			}
		});
	}

	/**
	 * Call listener when Enter is pressed in the text.
	 *
	 * @param text text control
	 * @param listener listener, its keyPressed is called
	 */
	public static void setOnEnterPressed(Text text, KeyListener listener) {
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					listener.keyPressed(e);
				}
			}
		});
	}
}
