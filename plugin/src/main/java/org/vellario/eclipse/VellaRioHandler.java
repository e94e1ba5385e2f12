package org.vellario.eclipse;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler of the VellaRio commands declared in plugin.xml: runs the command's method of
 * {@link CommandHandler} on the current selection.
 */
public class VellaRioHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		CommandHandler handler = new CommandHandler(event);
		String id = event.getCommand().getId();
		switch (id.substring(id.lastIndexOf('.') + 1)) {
		case "runTest": handler.runTest(); break;
		case "runProfileTest": handler.runProfileTest(); break;
		case "saveTest": handler.saveTest(); break;
		case "showTest": handler.showTest(); break;
		case "showActualReport": handler.showActualReport(); break;
		case "showReferenceReport": handler.showReferenceReport(); break;
		case "deleteTest":
		case "invalidateTest":
			SelectInfo selectInfo = handler.getSelectInfo();
			if (selectInfo != null) {
				if (id.endsWith("deleteTest")) {
					CommandHandler.deleteTest(selectInfo);
				} else {
					CommandHandler.invalidateTest(selectInfo);
				}
			}
			break;
		}
		return null;
	}
}
