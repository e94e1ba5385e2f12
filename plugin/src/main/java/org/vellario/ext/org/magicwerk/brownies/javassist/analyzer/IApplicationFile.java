package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Application file.
 *
 */
public interface IApplicationFile extends ApplicationMember {

    /**
     * @return full path relative to application
     */
    public FilePath getFullPath();

}
