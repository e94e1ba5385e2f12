package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * Element stored as a file of its own in its module (e.g. a class file).
 */
public interface IResourceFile {
}
