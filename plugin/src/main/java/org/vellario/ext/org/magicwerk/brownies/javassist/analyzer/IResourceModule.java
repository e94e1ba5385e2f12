package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Module containing resources.
 */
public interface IResourceModule extends IResourceLocation {
}
