package org.vellario.ext.org.magicwerk.brownies.swt.command;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.vellario.ext.org.magicwerk.brownies.core.SystemTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.UserException;
import org.vellario.ext.org.magicwerk.brownies.swt.app.App;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand.CommandType;
import org.vellario.ext.org.magicwerk.brownies.swt.command.ICommand.UndoType;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Gives access to undo functionality. Uses commands to implement undo/redo. One controller should be used per editor,
 * so each editor can have its own undo buffer.
 */
public class Controller {

    private static Logger LOG = LoggerFactory.getLogger(Controller.class);

    // Maximum number of commands (-1 for unlimited)
    private int maxCommands;

    // Commands already executed
    private ArrayList<ICommand> commandsDone;
    /**
     * -1 means nothing is undone, so redo is impossible. Otherwise it is the index in commandsDone
     * that redo() replays next and that undo searches start below.
     */
    private int undoIndex;

    // Commands to be executed
    private ArrayList<ICommand> commandsTodo;



    /**
     * Constructor.
     */
    public Controller() {
        this.maxCommands = -1;

        commandsDone = new ArrayList<>();
        undoIndex = -1;

        commandsTodo = new ArrayList<>();
    }


    /**
     * Execute a command with this command controller. Can be called during execution of a command to support hierarchy.
     * Unless cancelled, the executed command will be stored by this controller.
     *
     * @param command command to execute
     */
    public void execute(ICommand command) {
        LOG.debug("TODO : " + commandsTodo.size() + "Threads : " + SystemTools.getThreadCount());

        // When this is the first command, we start processing the todo list,
        // but when processing is running (we are called from within command.execute()) we just return after appending entry to todo list
        commandsTodo.add(command);
        if (commandsTodo.size() > 1) {
            return;
        }
        while (commandsTodo.size() > 0) {

            command = commandsTodo.get(0);
            try {
                doExecute(command);
            } catch (RuntimeException e) {
                // A failed command drops those queued after it, so that the next call starts afresh
                commandsTodo.clear();
                throw e;
            }
            // The head is removed only after doExecute returns, so nested calls still see a
            // non-empty list. CONCURRENT and ABORTABLE commands return once their thread starts,
            // so the next queued command may begin before they finish.
            commandsTodo.remove(0);
        }
    }

    /**
     * Execute given command at next free time.
     *
     * @param command command to execute
     */
    public void executeNext(ICommand command) {
        // Only valid from inside a running command's execute(). The command runs after the current
        // one and any already queued.
        if (commandsTodo.size() == 0) {
            // We are currently not processing
            throw new IllegalStateException("No command currently active");
        } else {
            commandsTodo.add(command);
        }

    }

    /**
     * BLOCKING runs execute() in the calling thread. CONCURRENT runs it on a worker thread, then
     * calls update() and records the command via asyncExec. ABORTABLE also starts a controller
     * thread that polls the worker and shows a progress dialog.
     */
    private void doExecute(final ICommand command) {
        final Shell shell = App.getInstance().getShell();
        final Display display = shell.getDisplay();
        // A one-element array, so the anonymous Runnables can assign the dialog, which a final
        // local cannot hold.
        final Dialog dialog[] = new Dialog[1];
        // The worker's exception, held per command, so that workers running at the same time do
        // not clear or overwrite each other's
        final Exception workerException[] = new Exception[1];

        // Execute command depending on it's type
        LOG.debug("doExecute {}", command.getCommandTitle());
        if (command.getCommandType() == CommandType.BLOCKING) {

            try {

                command.execute();

            } catch (UserException e) {

                // A UserException is shown, not rethrown. The command is still updated and
                // recorded unless cancelled.
                App.getInstance().showErrorText(e.getMessage());

            } catch (Exception e) {

                // Any other exception leaves execute() unchecked, and the command is not recorded.
                throw new RuntimeException(e);
            }

            if (!command.isCancelled()) {

                command.update();
                addCommand(command);
            }

        } else if (command.getCommandType() == CommandType.CONCURRENT) {

            // Call execute() in a separate thread, call update() in main GUI thread after execute() completed
            final Thread worker = new Thread() {

                @Override
                public void run() {

                    try {

                        workerException[0] = null;
                        LOG.info("Worker thread: Start execute()");
                        command.execute();
                        LOG.info("Worker thread: End execute()");

                    } catch (Exception e) {

                        LOG.error("Error in worker thread", e);
                        workerException[0] = e;
                    }

                    // Schedule asynchronous callback to update thread
                    display.asyncExec(new Runnable() {

                        @Override
                        public void run() {

                            // Runs on the GUI thread, which is where update() and recording
                            // happen.
                            if (workerException[0] != null) {

                                Exception e = workerException[0];
                                workerException[0] = null;

                                if (!(e instanceof UserException)) {
                                    // Thrown inside the display's event loop, not to the caller of
                                    // execute(), which has already returned.
                                    throw new RuntimeException(e);
                                }

                                App.getInstance().showErrorText(e.getMessage());

                            } else if (!command.isCancelled()) {

                                LOG.info("Worker thread: Start commit()");
                                command.update();
                                addCommand(command);
                                LOG.info("Worker thread: End commit()");
                            }
                        }
                    });
                }
            };

            LOG.info("Controller: Starting worker thread");
            worker.start();

        } else if (command.getCommandType() == CommandType.ABORTABLE) {

            final Thread controller = new Thread() {

                @Override
                public void run() {

                    // Call execute() in a separate thread, call update() in main GUI thread after execute() completed
                    try {
                        final Thread worker = new Thread() {

                            @Override
                            public void run() {
                                try {

                                    workerException[0] = null;
                                    LOG.info("Worker thread: Start execute()");
                                    command.execute();
                                    LOG.info("Worker thread: End execute()");

                                } catch (Exception e) {

                                    LOG.error("Error in worker thread", e);
                                    workerException[0] = e;
                                }
                            }
                        };

                        LOG.info("Controller: Starting worker thread");
                        worker.start();

                        // Do not block whole display, but show modal progress dialog and abort handling
                        while (true) {
                            try {
                                // Dont wait longer than progress dialog can measure current progress
                                worker.join(500);

                                // Worker thread finished?
                                if (!worker.isAlive()) {
                                    break;
                                }
                                LOG.debug("Controller: worker thread still running");
                            } catch (InterruptedException ex) {
                                // An interrupt only restarts the wait. The worker keeps running.
                                continue;
                            }

                            // Schedule progress dialog
                            if (!display.isDisposed()) {

                                // Scheduled only after a 500 ms wait expires, so commands
                                // finishing sooner never show a dialog.
                                display.asyncExec(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Runs on the GUI thread after every poll. The null check
                                        // makes only the first one open the dialog.
                                        if (dialog[0] == null) {
                                            dialog[0] = new ProgressDialog(shell, command);
                                            dialog[0].open();
                                        }
                                    }
                                });
                            }
                        }

                        // The final callback is queued after every dialog-opening Runnable, so by
                        // the time it runs any scheduled dialog exists and can be closed.
                        LOG.info("Controller: Worker thread finished");

                        // Schedule asynchronous callback to update thread
                        display.asyncExec(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    if (workerException[0] != null) {

                                        Exception e = workerException[0];
                                        workerException[0] = null;

                                        if (!(e instanceof UserException)) {
                                            throw new RuntimeException(e);
                                        }

                                        App.getInstance().showErrorText(e.getMessage());

                                    } else if (!command.isCancelled()) {

                                        LOG.info("Worker thread: Start commit()");
                                        command.update();
                                        addCommand(command);
                                        LOG.info("Worker thread: End commit()");
                                    }
                                } finally {
                                    // In finally, so the dialog also closes when a non-user
                                    // exception is rethrown.
                                    if (dialog[0] != null) {
                                        dialog[0].close();
                                    }
                                }
                            }
                        });

                    } catch (Exception e1) {

                        System.err.println("Error in controller thread:");
                        e1.printStackTrace();
                    }
                }
            };

            LOG.info("Controller thread starting");
            controller.start();

        } else {

            // Reached for a null or unhandled CommandType.
            throw new AssertionError();
        }
    }


    /**
     * Add a command like already executed.
     *
     * @param command command to add as executed
     */
    public void addExecuted(ICommand command) {
        // Records without calling execute() or update(). Like a normal execution, it clears the
        // redo position and may evict the oldest entry.
        addCommand(command);
    }


    /**
     * Undo last executed command.
     */
    public void undo() {
        int index = getPrevUndoIndex();
        if (index == -1) {
            throw new RuntimeException("Cannot undo");
        }

        try {

            ICommand command = commandsDone.get(index);
            LOG.debug("Undo {}", command);

            command.undo();
            command.update();
            // The position now points at the undone command, so redo() replays it next and the
            // next undo searches below it.
            undoIndex = index;

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }


    /**
     * Redo last command undone by {@link #undo()}.
     */
    public void redo() {
        if (undoIndex == -1) {
            throw new RuntimeException("Cannot redo");
        }

        try {

            ICommand command = commandsDone.get(undoIndex);
            LOG.debug("Redo {}", command);

            command.redo();
            command.update();
            // Moves to the next CAN_UNDO command after it. When none remains this is -1 and redo
            // is disabled.
            undoIndex = getNextRedoIndex();

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }


    public boolean canUndo() {
        int index = getPrevUndoIndex();
        return (index != -1);
    }


    public ICommand getUndoCommand() {
        int index = getPrevUndoIndex();
        if (index == -1) {
            return null;
        } else {
            return commandsDone.get(index);
        }
    }


    public String getUndoTitle() {
        ICommand command = getUndoCommand();
        if (command == null) {
            return null;
        } else {
            return command.getCommandTitle();
        }
    }


    public boolean canRedo() {
        return (undoIndex != -1);
    }


    public ICommand getRedoCommand() {
        if (undoIndex == -1) {
            return null;
        } else {
            return commandsDone.get(undoIndex);
        }
    }


    public String getRedoTitle() {
        ICommand command = getRedoCommand();
        if (command == null) {
            return null;
        } else {
            return command.getCommandTitle();
        }
    }


    /**
     * Example with [A CAN_UNDO, B IGNORE_UNDO, C CAN_UNDO]: undoIndex -1 gives 2 (C). With
     * undoIndex 2, B is skipped and the result is 0 (A). A STOP_UNDO or the list start gives -1.
     */
    private int getPrevUndoIndex() {
        int index = undoIndex;
        if (index == -1) {

            index = commandsDone.size() - 1;

        } else {

            index--;
        }

        while (index >= 0) {
            ICommand command = commandsDone.get(index);
            UndoType undoState = command.getUndoType();
            if (undoState == UndoType.STOP_UNDO) {
                break;
            } else if (undoState == UndoType.CAN_UNDO) {
                return index;
            }

            index--;
        }

        return -1;
    }


    /**
     * Walks forward to the next CAN_UNDO and does not stop at STOP_UNDO. With the same list and
     * undoIndex 0 the result is 2.
     */
    private int getNextRedoIndex() {
        int index = undoIndex;
        if (index == -1) {
            return -1;
        }

        index++;

        while (index < commandsDone.size()) {
            ICommand command = commandsDone.get(index);
            UndoType undoState = command.getUndoType();
            if (undoState == UndoType.CAN_UNDO) {
                return index;
            }

            index++;
        }

        return -1;
    }


    private void addCommand(ICommand command) {

        // Commands undone before can no longer be redone: they are released and dropped, so that
        // undo does not reach them again
        while (undoIndex != -1 && undoIndex < commandsDone.size()) {
            commandsDone.remove(undoIndex).releaseUndo();
        }

        // Handle maximum commands
        if (maxCommands != -1) {
            if (commandsDone.size() == maxCommands) {
                // At the limit the oldest entry is dropped before appending, so the size stays at
                // maxCommands.
                commandsDone.remove(0);
            }
        }

        commandsDone.add(command);
        // Any new command discards the redo position.
        undoIndex = -1;

        // A stop command releases the undo options of all undoable commands back to the previous stop command
        if (command.getUndoType() == UndoType.STOP_UNDO) {
            // Starts at size-2 to skip the stop command just added. Only CAN_UNDO entries are
            // released, back to the previous STOP_UNDO.
            for (int i = commandsDone.size() - 2; i >= 0; i--) {
                command = commandsDone.get(i);
                UndoType undoState = command.getUndoType();
                if (undoState == UndoType.STOP_UNDO) {
                    break;
                } else if (undoState == UndoType.CAN_UNDO) {
                    command.releaseUndo();
                }
            }
        }

    }
}
