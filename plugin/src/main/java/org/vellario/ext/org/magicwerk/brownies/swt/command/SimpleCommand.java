package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command executed in main GUI thread.<br>
 * These commands should be FAST to prevent blocking the GUI and to prevent the execution of other concurrent commands.
 * These commands cannot be cancelled or undone.
 */
public abstract class SimpleCommand implements ICommand {

    public abstract void execute() throws Exception;

    /**
     * No command type is fixed here, so subclasses choose it. IGNORE_UNDO keeps them recorded but
     * skipped by undo and redo.
     */
    public final UndoType getUndoType() {
        return UndoType.IGNORE_UNDO;
    }

    public void releaseUndo() {
    }

    public void cancel() {
    }

    public void update() {
    }

    public boolean isCancelled() {
        return false;
    }

    public void undo() {
        // Ignore
    }

    public void redo() {
        // Ignore
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
