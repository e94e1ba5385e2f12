package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command which cannot be undone and acts as a barrier stopping undo/redo.
 */
public abstract class StopUndoCommand implements ICommand {

    public abstract void execute() throws Exception;

    public final UndoType getUndoType() {
        // Undo searches stop here and redo never selects this type. releaseUndo is called only on
        // CAN_UNDO entries, so the controller never calls the throwing methods.
        return UndoType.STOP_UNDO;
    }

    public void undo() throws Exception {
        // Should not happen
        throw new UnsupportedOperationException();
    }

    public void redo() throws Exception {
        // Should not happen
        throw new UnsupportedOperationException();
    }

    public void releaseUndo() {
        // Should not happen
        throw new UnsupportedOperationException();
    }

}
