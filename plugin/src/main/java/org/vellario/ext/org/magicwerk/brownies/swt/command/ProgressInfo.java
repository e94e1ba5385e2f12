/*
 * Holds a progress message that ProgressDialog shows; only msg is set.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.command;

public class ProgressInfo {

    String msg;
    int percent;
    int done;
    int total;


    public ProgressInfo(String msg) {
        this.msg = msg;
    }

}
