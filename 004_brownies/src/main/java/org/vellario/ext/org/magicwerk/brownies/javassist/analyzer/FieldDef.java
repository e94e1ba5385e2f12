package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * A field of a class. Since fields are not overloaded, its full name and simple name both equal
 * its name.
 */
public class FieldDef extends MemberDef {

	ClassDef type;
	CtField ctField;

	public FieldDef(ClassDef classDef, String name, String javaSignature) {
		super(classDef, name);
		this.javaSignature = javaSignature;
		this.fullName = name;

		// The field type is derived from the signature. Constructing a FieldDef therefore creates
		// the type's ClassDef in the application if it does not exist yet.
		String bsig = ReflectSignature.getBytecodeSignatureFromJavaSignature(javaSignature);
		String className = ReflectSignature.getGenericTypeFromBytecodeSignature(bsig).getClassName();
		type = getApplication().getOrCreateClassDef(className);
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
		// fullName/simpleName same as name
		return getName();
	}

	@Override
	public String getFullName() {
		// fullName/simpleName same as name
		return getName();
	}

	@Override
	public String getJavaSignature() {
		return super.getJavaSignature();
	}

	@Override
	public ReflectSignature.GenericType getGenericType() {
		ReflectSignature.GenericType gt = JavassistTools.getGenericFieldType(getCtField());
		return gt;
	}

	public ClassDef getType() {
		return type;
	}

	@Override
	public CtField getDeclaration() {
		return ctField;
	}

	public CtField getCtField() {
		return ctField;
	}

	public void setCtField(CtField ctField) {
		// Passing null clears the declaration but keeps the modifiers read earlier.
		this.ctField = ctField;
		if (ctField != null) {
			setModifiers(JAVASSIST_REFLECT.getFieldModifiers(ctField));
		}
	}

	/**
	 * The accesses to this field from methods anywhere in the application, not only in the
	 * declaring class.
	 */
	public Key2Set<AccessField, MethodDef, FieldDef> getClientAccess() {
		return getApplication().getAccessFields().getAllByKey2(this);
	}

	public IList<MethodDef> getClientMethods() {
		return getClientAccess().getAllKeys1();
	}

	public String format(boolean useSimpleName) {
		String cn = getClassDef().format(useSimpleName);
		return cn + "." + getName();
	}

	@Override
	public String toString() {
		return "Field " + format(false);
	}

}
