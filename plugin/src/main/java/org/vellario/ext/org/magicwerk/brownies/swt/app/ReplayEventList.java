package org.vellario.ext.org.magicwerk.brownies.swt.app;

import java.util.ArrayList;

/**
 * Recorded events in order of occurrence.
 */
public class ReplayEventList extends ArrayList<ReplayEvent> {
}
