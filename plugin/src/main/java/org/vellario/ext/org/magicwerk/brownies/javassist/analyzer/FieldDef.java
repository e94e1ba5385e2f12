/*
 * Represents one field of a ClassDef, with its type set through the application loader while it is
 * being constructed. The bytecode CtField and a source VariableDeclarator are held side by side,
 * and the source is attached on first request and dropped on release. The classes a field refers
 * to are worked out once, from its generic signature if there is one and otherwise from its plain
 * type. Client access reads the application-wide field-access set, whose key1 is the accessing
 * method.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.cache.Cache;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Field info.
 *
 */
public class FieldDef extends MemberDef {
    /** Field type */
    ClassDef fieldType;

    /** Definition of this field, or null if not available */
    CtField ctField;

    /** Source definition of this field, or null if not available */
    Cache<VariableDeclarator> fieldDecl = Cache.of(this::initSourceDefinition);

    /** Reference classes from field type and generic type */
    Cache<Set<ClassDef>> refClasses = Cache.of(this::initReferencedClasses);

    // Create

    public FieldDef(ClassDef parentClass, String name, String javaSignature) {
        super(parentClass, name, javaSignature);
        // The field type is resolved here through the application loader, so fields created by
        // access have a type as well.
        getApplicationLoader().setFieldTypeFromJavaSignature(this, javaSignature);
    }

    @Override
    public String getTypeName() {
        return "field";
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getSimpleName() {
        return getName();
    }

    @Override
    public String getTypedName() {
        return getName();
    }

    @Override
    public String getJavaSignature() {
        return super.getJavaSignature();
    }

    @Override
    public ReflectSignature.GenericType getGenericType() {
        return (ReflectSignature.GenericType) super.getGenericType();
    }

    @Override
    String doGetGenericSignature() {
        // Reads straight from ctField, so it needs a bytecode definition to be present.
        return ctField.getGenericSignature();
    }

    public ClassDef getFieldType() {
        return fieldType;
    }

    @Override
    public CtField getBytecodeDefinition() {
        return ctField;
    }

    public CtField getCtField() {
        return ctField;
    }

// Source definition

    @Override
    public VariableDeclarator getSourceDefinition() {
        return fieldDecl.get();
    }

    /**
     * Runs as the fieldDecl initializer: it triggers the source loader for this field and then
     * returns what fieldDecl holds afterwards.
     */
    VariableDeclarator initSourceDefinition() {
        getApplicationSourceLoader().attachSource(this);
        return fieldDecl.get();
    }

    @Override
    public void releaseSourceDefinition() {
        // Resets only this field's cache; ClassDef.releaseSourceDefinition calls this for each of
        // its fields.
        fieldDecl.reset();
    }

    public VariableDeclarator getFieldDeclaration() {
        return getSourceDefinition();
    }

// Other

    // Client

    public Key2Set<AccessField, MethodDef, FieldDef> getClientAccess() {
        // Selects the application-wide field accesses whose accessed field is this one;
        // getClientMethods takes the accessing methods from them.
        return getApplication().getAccessFields().getAllByKey2(this);
    }

    public IList<MethodDef> getClientMethods() {
        return getClientAccess().getAllKeys1();
    }

    // Classes

    public Set<ClassDef> getReferencedClasses() {
        return refClasses.get();
    }

    Set<ClassDef> initReferencedClasses() {
        // With a generic type, each class name it lists is resolved or created in the declaring
        // module; without one, only the plain field type is added. The HashSet keeps a class that
        // occurs twice just once.
        Set<ClassDef> cds = new HashSet<>();
        ReflectSignature.GenericType gt = getGenericType();
        if (gt != null) {
            Collection<String> refClasses = gt.getRefClasses();
            for (String refClass: refClasses) {
                ClassDef cd = getApplicationLoader().getOrCreateClassFromModule(getDeclaringModule(), refClass);
                cds.add(cd);
            }
        } else {
            cds.add(getFieldType());
        }
        return cds;
    }

    public String format(boolean useSimpleName) {
        // Joins the declaring class's name with the field name, e.g. a.b.Foo.bar, or Foo.bar with
        // simple names if Foo is that class's simple name.
        String cn = getDeclaringClass().format(useSimpleName);
        return cn + "." + getName();
    }

    @Override
    public String toString() {
        return "Field " + format(false);
    }

}
