package org.vellario.ext.org.magicwerk.brownies.swt.command;

/**
 * Command interface.<br>
 * To implement a command, you can either directly implement this interface, or extend {@link Command}.<br>
 * Ensure to implement all or most of the methods.<br>
 */
public interface ICommand {

    /** Type of command. */
    public enum CommandType {

        /** Command blocks the main GUI thread during execution. */
        BLOCKING,

        /** Command does not block the main GUI thread. */
        CONCURRENT,

        /** Command does not block the main GUI thread and can be aborted. */
        ABORTABLE,
    }


    /** Undo strategy. */
    public enum UndoType {

        /** Command can be undone. */
        CAN_UNDO,

        /** Command can not be undone, but it does not prevent undo of other commands. */
        IGNORE_UNDO,

        /** Command can not be undone and performing undo beyond this command is aborted. */
        STOP_UNDO,
    }


    /**
     * Returns command type.
     * 
     * @return command type
     */
    public CommandType getCommandType();


    /**
     * Returns undo/redo type for this command.
     * 
     * @return undo type
     */
    public UndoType getUndoType();


    /**
     * Perform action of command.
     * 
     * @throws Exception in case of error
     */
    public void execute() throws Exception;


    /**
     * Undo action of command.
     */
    public void undo() throws Exception;


    /**
     * Redo action of command.
     */
    public void redo() throws Exception;


    /**
     * Method called in the GUI thread after execute(), undo() or redo() completed.<br>
     */
    public void update();


    /**
     * Cancel execution of command (supported for {@link CommandType#CONCURRENT} and {@link CommandType#ABORTABLE}
     * commands.
     */
    public void cancel();


    /**
     * Has command been cancelled.
     * 
     * @return TRUE = is cancelled
     */
    public boolean isCancelled();


    /**
     * Release undo option for this command.<br>
     * If command cannot be undone, it should be ignored.
     */
    public void releaseUndo();


    /**
     * Optionally return information representing current command execution progress.<br>
     *
     * @return progress information or null;
     */
    public ProgressInfo getProgressInfo();


    /**
     * Gets the title that should appear in the GUI, such as menus, to describe this command.<br>
     * The title returned by this method should identify the action sufficiently to enable the end user to recognize
     * it.<br>
     * Examples: Save document, Delete selected node(s).<br>
     * 
     * @return command title
     */
    public String getCommandTitle();

}
