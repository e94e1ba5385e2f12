package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command executed in separate thread not blocking the main GUI thread and providing undo support. These commands
 * cannot be cancelled.
 */
public abstract class LengthyUndoCommand implements ICommand {

    public abstract void execute() throws Exception;
    public abstract void undo() throws Exception;
    public abstract void redo() throws Exception;

    /**
     * CONCURRENT: execute() runs on a worker thread, so it must not touch SWT widgets. update() is
     * called later on the GUI thread.
     */
    public final CommandType getCommandType() {
        return CommandType.CONCURRENT;
    }

    public final UndoType getUndoType() {
        return UndoType.CAN_UNDO;
    }

    public void update() {
    }

    public void releaseUndo() {
    }

    public void cancel() {
    }

    /**
     * Cancel is ignored, so the command is recorded whenever execute() completes without an
     * exception.
     */
    public boolean isCancelled() {
        return false;
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
