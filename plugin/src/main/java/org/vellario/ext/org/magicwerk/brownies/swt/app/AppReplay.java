/*
 * Records a shell's move and resize events and plays the recorded bounds back. The constructor
 * registers one ReplayListener on the shell for Move and Resize, and as a display-wide filter for
 * mouse events. While enabled is true, the listener appends a ReplayEvent holding the shell's
 * current bounds for each move or resize. replay() walks that shared list on a new thread and
 * applies each stored bounds on the UI thread.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.app;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class AppReplay
{
	ReplayEventList	events = new ReplayEventList();
	Shell        	shell;
	Listener        listener;
	/**
	 * Checked on every event. False stops recording without removing any listener or filter, and
	 * has no effect on replay().
	 */
	boolean         enabled = true;
	
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }
    
    public AppReplay(Shell shell) {
    	this.shell = shell;
        this.listener = new ReplayListener(shell);
        
        // Track shell move/resize events
        shell.addListener(SWT.Move, listener);
        shell.addListener(SWT.Resize, listener);

  		// Track mouse events
  		Display display = shell.getDisplay();
        display.addFilter(SWT.MouseMove, listener);
        display.addFilter(SWT.MouseDown, listener);
        display.addFilter(SWT.MouseUp, listener);
        // The filters go with the shell
        shell.addListener(SWT.Dispose, e -> {
            display.removeFilter(SWT.MouseMove, listener);
            display.removeFilter(SWT.MouseDown, listener);
            display.removeFilter(SWT.MouseUp, listener);
        });
    }
    
    public void replay() {
    	Display display = shell.getDisplay();
    	
    	new Thread() {
    	  public void run() {
    	    // Size is read once, so events appended during replay fall outside this run. This
    	    // includes events caused by setBounds itself while recording is enabled.
    	    int size = events.size();
          for (int i = 0; i < size; i++) {
        	  ReplayEvent event = events.get(i);
        	  Event ev = event.event; 
        	  
        	  if (ev.type == SWT.Move || ev.type == SWT.Resize) {
        	      // syncExec runs setBounds on the UI thread, which SWT requires for widget
        	      // access. It blocks this thread until done, so bounds are applied one at a time
        	      // in recorded order.
        	      display.syncExec(new Runnable() {
                    public void run() {
                      shell.setBounds(event.bounds);
                    }
                });
      	        System.out.println("Replaying: new location " + event.bounds);
          	  }
          }

        }
    	}.start();
    }
    
   	class ReplayListener implements Listener {
		Shell shell;
		
		public ReplayListener(Shell shell) {
			this.shell = shell;
		}

		public void handleEvent(Event e) {
	        if (!enabled) return;
	        
		    switch (e.type) {
		    case SWT.Move:
				System.out.println("Shell moved: new location " + shell.getBounds());
				events.add(new ReplayEvent(e, shell.getBounds()));
				break;

		    case SWT.Resize:
				System.out.println("Shell resized: new location " + shell.getBounds());
				events.add(new ReplayEvent(e, shell.getBounds()));
				break;

			}
		}
	};
	
}
