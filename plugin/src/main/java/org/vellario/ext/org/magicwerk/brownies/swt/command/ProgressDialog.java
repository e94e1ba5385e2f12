/*
 * Shows a dialog for a running command that polls the command's progress text every 250
 * milliseconds and passes the Cancel button on to the command. The controller opens it on the GUI
 * thread once a worker has run past one join interval, and closes it when the command has
 * finished. Because open does not block, the polling runs through display timers and not through a
 * dialog event loop.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.command;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.vellario.ext.org.magicwerk.brownies.swt.app.AppDialog;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Shows a modal dialog showing the progress of a lengthy command allowing to cancel it.
 */
public class ProgressDialog extends AppDialog {

    static final Logger LOG = LoggerFactory.getLogger(ProgressDialog.class);

    private ICommand command;

    private Label progressLabel;


    public ProgressDialog(Shell shell, ICommand command) {
        super(shell);
        this.command = command;
        // Without this, open would not return until the dialog closed, holding up the GUI runnable
        // that opened it.
        setBlockOnOpen(false);
    }


    /*
     * Configuration.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(getApp().getMessage("dlg.progress.title"));
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        this.progressLabel = new Label(composite, SWT.NONE);
        // This initial text gives the label its width when the dialog first lays out; showProgress
        // later only replaces the text.
        progressLabel.setText("The quick brown fox The quick brown fox ");

        // Add a grid layout to layout the contents
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        composite.setLayout(gridLayout);

        // Initialize dialog to show the progress
        getShell().getDisplay().timerExec(0, progressRunnable);
        return composite;
    }


    /*
     * Progress update.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            Shell shell = getShell();
            // The timer chain ends once the shell is closed or disposed, since no further run is
            // scheduled.
            if ((shell != null) && !shell.isDisposed()) {

                showProgress();

                // Schedule next display update
                getShell().getDisplay().timerExec(250, progressRunnable);

            }
        }
    };


    private void showProgress() {
        ProgressInfo info = command.getProgressInfo();
        // A null info or a null message leaves the last text on screen.
        if (info == null) {
            return;
        }

        String msg = info.msg;

        if (msg == null) {
            return;
        }

        progressLabel.setText(msg);
    }


    /*
     * Button handling.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }


    /**
     * This only flags the command, so the worker runs on until it checks isCancelled, and the
     * controller then skips update and recording.
     */
    @Override
    protected void cancelPressed() {
        // Stop the operation
        command.cancel();

        super.cancelPressed();
    }

}
