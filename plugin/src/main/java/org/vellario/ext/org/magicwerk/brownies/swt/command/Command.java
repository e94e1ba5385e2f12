/*
 * Gives command implementations a base that keeps the command type and undo type fixed at
 * construction and leaves only execute abstract. Undo, redo, releaseUndo and update do nothing
 * unless overridden. The cancelled flag starts false and only cancel sets it; the controller reads
 * it after execute and skips update and recording once it is set.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.command;

import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Base class implementing all command methods and providing only some common methods.
 */
public abstract class Command implements ICommand {

    private static Logger logger = LoggerFactory.getLogger(Command.class);

    private CommandType commandType;

    private UndoType undoType;

    private boolean isCancelled;


    /*
     * Construct.
     */
    public Command(CommandType commandType, UndoType undoType) {
        this.commandType = commandType;
        this.undoType = undoType;
        this.isCancelled = false;
    }


    /*
     * Implementation.
     */
    public abstract void execute() throws Exception;

    public void undo() throws Exception {
        // Ignore
    }

    public void redo() throws Exception {
        // Ignore
    }

    public void releaseUndo() {
        // Ignore
    }

    public final CommandType getCommandType() {
        return commandType;
    }

    public final UndoType getUndoType() {
        return undoType;
    }


    /**
     * This only logs and sets the flag, so running work must poll isCancelled itself to stop
     * early.
     */
    public void cancel() {
        logger.info("Command cancelled");
        isCancelled = true;
    }

    public void update() {
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public ProgressInfo getProgressInfo() {
        return null;
    }

}
