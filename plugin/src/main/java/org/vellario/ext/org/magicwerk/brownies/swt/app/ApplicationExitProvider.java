package org.vellario.ext.org.magicwerk.brownies.swt.app;

/**
 * Implementations return true to allow exit and false to keep the application running.
 */
public interface ApplicationExitProvider
{
    /**
     * Ask if application can exit.
     */
    public boolean askExitApplication();
}
