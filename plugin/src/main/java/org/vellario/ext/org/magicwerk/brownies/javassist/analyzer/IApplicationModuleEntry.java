package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Application module entry.
 *
 */
public interface IApplicationModuleEntry extends IApplicationFile {
    /**
     * @return parent module
     */
    public IApplicationModule getModule();

    /**
     * @return relative path inside parent module
     */
    public FilePath getRelativePath();

    @Override
    public default FilePath getFullPath() {
        FilePath fp = getModule().getFullPath();
        // Null when the module has no full path; otherwise the entry path is appended to the
        // module path.
        return fp != null ? fp.add(getRelativePath()) : null;
    }
}
