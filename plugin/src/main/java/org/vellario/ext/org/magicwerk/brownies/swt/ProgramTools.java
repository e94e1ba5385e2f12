/*
 * Opens a file with the program the operating system associates with it, after passing its path
 * through PathTools.getPlatformPath.
 */
package org.vellario.ext.org.magicwerk.brownies.swt;

import org.eclipse.swt.program.Program;
import org.vellario.ext.org.magicwerk.brownies.core.files.PathTools;

public class ProgramTools {

    
    public static void launch(String file) {
        file = PathTools.getPlatformPath(file);
        Program.launch(file);
    }
    
}
