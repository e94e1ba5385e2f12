package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;

import org.vellario.ext.org.magicwerk.brownies.core.collections.MaxList;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Implementation of a log buffer.
 * {@link LogBuffer} maintains a list of up to {@link #maxLines} lines at the end of the log.
 * <p>
 * As new lines may be added asynchronously, the following methods operate on the end of a buffer of new lines:<br>
 * {@link #addLine}, {@link #clear}.<br>
 * To actually display any changes, {@link #update} should be called periodically.
 * <p>
 * There is a flexible update notification mechanism, mostly inherited from {@link Observable}.<br>
 * Typically, following is done to use it: define an {@link Observer} and register it for notifications.<br>
 * {@link #clear} and {@link #addLine} will then call the {@link Observer} when any updates occur.<br>
 * From the {@link Observer}, {@link #update} can then be called to actually get the new data.
 * <p>
 * It should be noted that in theory {@link #update} could be faster in case of several updates:<br>
 * suppose that {@link #clear} is called, then 1000 lines are added and then {@link #clear} is called again.<br>
 * If {@link #update} is only called after this sequence, all lines get discarded as the last {@link #clear} 
 * invalidates all previous lines.
 *
 */
public class LogBuffer extends Observable implements ILineBuffer {
	
    static final Logger LOG = LoggerFactory.getLogger(LogBuffer.class);
	
	/**
	 * Passed to MaxList, which keeps only the last maxLines lines.
	 */
	private int maxLines = -1;
	private MaxList<String> lines;
    /**
     * Producer threads touch only this queue and the clear flag; lines is changed only in update.
     */
    private LinkedBlockingQueue<String> newLines = new LinkedBlockingQueue<String>();
    /**
     * Volatile so that update on another thread sees a clear requested elsewhere.
     */
    private volatile boolean clear;

	/**
	 * Create instance of {@link LogBuffer} for a given number of lines.
	 * 
	 * @param maxLines max number lines maintained in buffer
	 */
    public LogBuffer(int maxLines) {
		this.maxLines = maxLines;
		this.lines = new MaxList<String>(maxLines);
	}
	    
    /**
     * Returns the maximum number of lines maintained in the buffer.
     * 
     * @return the maximum number of lines maintained in the buffer
     */
    public int getMaxLines() {
    	return maxLines;
    }
        
	@Override
    public int getNumLines() {
		return lines.size();
	}

	@Override
    public String getLine(int index) {
		return lines.get(index);
	}

	/**
	 * Adds the new line to the buffer.
	 * 
	 * @param line new line
	 */
	public void addLine(String line) {
    	// Observers are notified on the caller's thread, once for every line.
    	this.newLines.add(line);
    	setChanged();
    	notifyObservers();
	}
	
	/**
	 * Clears the whole buffer.
	 */
	public void clear() {
		// The flag is set and the queue emptied together, so update does not run between them; the
		// displayed lines are dropped only on the next update.
		synchronized (this) {
			clear = true;
			newLines.clear();
		}
    	setChanged();
    	notifyObservers();
	}
	
	/**
	 * Updates buffer with new data.
	 */
	public synchronized void update() {
		// Applied before draining, so lines added after clear survive the next update.
		if (clear) {
			lines.clear();
			clear = false;
		}
		for (;;) {
			String line = newLines.poll();
			if (line == null) {
				break;
			}
			lines.add(line);
		}
	}
}
