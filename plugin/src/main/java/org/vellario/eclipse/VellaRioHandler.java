package org.vellario.eclipse;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Handler of the VellaRio commands declared in plugin.xml: runs the command's method of
 * {@link CommandHandler} on the current selection.
 */
public class VellaRioHandler extends AbstractHandler {
	private static Logger LOG = (Logger)LoggerFactory.getLogger(VellaRioHandler.class);

	@Override
	public Object execute(ExecutionEvent event) {
		CommandHandler handler = new CommandHandler(event);
		String id = event.getCommand().getId();
		switch (id.substring(id.lastIndexOf('.') + 1)) {
		case "runTest": handler.runTest(); break;
		case "runProfileTest": handler.runProfileTest(); break;
		case "showTest": handler.showTest(); break;
		case "showActualReport": handler.showActualReport(); break;
		case "showReferenceReport": handler.showReferenceReport(); break;
		case "saveTest":
		case "deleteTest":
		case "deleteMissingTest":
		case "invalidateTest":
			SelectInfo selectInfo = handler.getSelectInfo();
			if (selectInfo != null && selectInfo.className == null && (selectInfo.packageName == null || id.endsWith("deleteMissingTest"))) {
				// The launcher takes a package, class or method, but no source folder, and missing results only of a class
				LOG.info("Selection out of scope of " + id + ": " + selectInfo);
			} else if (selectInfo != null) {
				if (id.endsWith("saveTest")) {
					CommandHandler.saveTest(selectInfo);
				} else if (id.endsWith("invalidateTest")) {
					CommandHandler.invalidateTest(selectInfo);
				} else {
					// The marker makes the launcher delete the class's results whose test method is gone
					if (id.endsWith("deleteMissingTest")) {
						selectInfo.methodName = "-missing";
					}
					CommandHandler.deleteTest(selectInfo);
				}
			}
			break;
		}
		return null;
	}
}
