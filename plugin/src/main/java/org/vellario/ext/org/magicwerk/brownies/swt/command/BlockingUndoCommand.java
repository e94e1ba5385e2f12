package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command executed in main GUI thread blocking all user interaction in GUI until execution finished. These commands
 * can be undone.
 */
public abstract class BlockingUndoCommand implements ICommand {

    private boolean isCancelled;


    /*
     * Construct.
     */
    public BlockingUndoCommand() {
        this.isCancelled = false;
    }


    /*
     * Implementation.
     */
    public abstract void execute() throws Exception;
    public abstract void undo() throws Exception;
    public abstract void redo() throws Exception;

    public final CommandType getCommandType() {
        return CommandType.BLOCKING;
    }

    public final UndoType getUndoType() {
        return UndoType.CAN_UNDO;
    }

    public void update() {
    }

    public void releaseUndo() {
    }

    /**
     * Only sets a flag. If it is set when execute() returns, the controller neither calls update()
     * nor records the command, so it can never be undone.
     */
    public void cancel() {
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
