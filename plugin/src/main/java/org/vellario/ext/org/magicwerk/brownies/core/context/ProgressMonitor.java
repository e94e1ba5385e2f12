package org.vellario.ext.org.magicwerk.brownies.core.context;

import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.slf4j.Logger;

/**
 * Monitors the progress of a task with a known total number of steps (e.g. bytes) and logs it.
 */
public class ProgressMonitor {

	static final Logger LOG = LogbackTools.getLogger();

	String unit = "steps";
	long stepsTotal;
	long startTime;

	public ProgressMonitor setUnit(String unit) {
		this.unit = unit;
		return this;
	}

	public ProgressMonitor setStepsTotal(long stepsTotal) {
		this.stepsTotal = stepsTotal;
		return this;
	}

	public void start() {
		startTime = System.currentTimeMillis();
		LOG.debug("Progress 0/{} {}", stepsTotal, unit);
	}

	/**
	 * Reports the number of steps done so far.
	 */
	public void update(long stepsDone) {
		LOG.debug("Progress {}/{} {} after {} ms", stepsDone, stepsTotal, unit, System.currentTimeMillis() - startTime);
	}
}
