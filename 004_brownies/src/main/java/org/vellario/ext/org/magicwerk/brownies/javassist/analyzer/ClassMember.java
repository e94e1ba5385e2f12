package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

/**
 * A member declared inside a class, which getClassDef returns.
 */
public interface ClassMember extends PackageMember {

	ClassDef getClassDef();

}
