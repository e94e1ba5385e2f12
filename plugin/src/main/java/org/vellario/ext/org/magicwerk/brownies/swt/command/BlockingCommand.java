package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command executed in main GUI thread blocking all user interaction in GUI until execution finished. These commands
 * cannot be undone.
 */
public abstract class BlockingCommand implements ICommand {

    public abstract void execute() throws Exception;

    public final CommandType getCommandType() {
        return CommandType.BLOCKING;
    }

    /**
     * The controller records the command, but undo and redo searches skip it without stopping
     * there.
     */
    public final UndoType getUndoType() {
        return UndoType.IGNORE_UNDO;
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

    public boolean isCancelled() {
        // Never cancelled, so the controller calls update() and records the command whenever
        // execute() returns or throws a UserException.
        return false;
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
