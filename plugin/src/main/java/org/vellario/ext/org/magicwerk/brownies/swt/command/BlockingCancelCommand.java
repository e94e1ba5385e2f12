package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command executed in main GUI thread blocking all user interaction in GUI until execution finished. These commands
 * are always reported as cancelled, so they are never recorded by the controller.
 */
public abstract class BlockingCancelCommand implements ICommand {

    public abstract void execute() throws Exception;

    public final CommandType getCommandType() {
        return CommandType.BLOCKING;
    }

    public final UndoType getUndoType() {
        return UndoType.CAN_UNDO;
    }

    public void update() {
    }

    public void undo() {
        // Ignore
    }

    public void redo() {
        // Ignore
    }

    public void releaseUndo() {
    }

    public void cancel() {
    }

    /**
     * Always true, so the controller never calls update() and never records the command, even
     * though its undo type is CAN_UNDO.
     */
    public boolean isCancelled() {
        return true;
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
