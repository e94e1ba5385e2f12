package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectHelper;

/**
 * Definition of a member.
 *
 */
public abstract class MemberDef extends ModifierDef {

    String javaSignature;

    protected MemberDef(ClassDef parentClass, String name, String javaSignature) {
        super(parentClass, name);
        this.javaSignature = javaSignature;
    }

    /**
     * Return declaring class which is implementing this member.
     */
    @Override
    public ClassDef getImplementingClass() {
        return getDeclaringClass();
    }

    //---------------------------------------------------------------------------
    // Attributes

    /**
     * @return The qualified name of the member (e.g. "java.lang.System.out")
     */
    @Override
    public String getQualifiedName() {
        // This uses the typed name, so for a method the parameter signature is included: "foo"
        // with "(int)" gives "Cls.foo(int)". The simple form below uses only the plain name.
        return parentClass.getName() + "." + getTypedName();
    }

    /**
     * @return The qualified simple name of the member (e.g. "System.out")
     */
    @Override
    public String getQualifiedSimpleName() {
        return parentClass.getSimpleName() + "." + getName();
    }

    public String getJavaSignature() {
        return javaSignature;
    }

    //---------------------------------------------------------------------------
    // Comparison

    @Override
    public boolean equals(Object obj) {
        // Members are equal when the declaring class and typed name match, so overloads with
        // different signatures stay distinct. hashCode uses the same two keys.
        return ObjectHelper.implEquals(this, obj,
                ModifierDef::getDeclaringClass,
                ApplicationMember::getTypedName);
    }

    @Override
    public int hashCode() {
        return ObjectHelper.implHashCode(this,
                ModifierDef::getDeclaringClass,
                ApplicationMember::getTypedName);
    }

}
