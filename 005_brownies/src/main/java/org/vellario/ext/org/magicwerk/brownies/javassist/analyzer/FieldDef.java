package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.body.VariableDeclarator;

import org.vellario.ext.javassist.CtField;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;

/**
 * Field.
 */
public class FieldDef extends MemberDef {
	/** Field type. */
	ClassDef fieldType;
	/** Defining CtField. */
	CtField ctField;
	/** Parsed field declaration. */
	VariableDeclarator fieldDecl;

	public FieldDef (ClassDef classDef, String name, String javaSignature) {
		super(classDef, name);
		// The field type is resolved here through the application loader. This runs after super,
		// because the loader is reached through the declaring class's application.
		this.javaSignature = javaSignature;

		ApplicationLoader al = getApplicationLoader();
		al.setFieldTypeFromJavaSignature(this, javaSignature);
	}

	@Override
	public String getTypeName () {
		return "field";
	}

	@Override
	public String getName () {
		return super.getName();
	}

	@Override
	public String getSimpleName () {
		return getName();
	}

	@Override
	public String getTypedName () {
		// Same as the name, matching the field list key in ClassDef.createFieldList.
		return getName();
	}
	
	@Override
	public String getJavaSignature () {
	    return super.getJavaSignature();
	}

	@Override
	public ReflectSignature.GenericType getGenericType () {
	    ReflectSignature.GenericType gt = JavassistTools.getGenericFieldType(getCtField());
	    return gt;
	}

	/**
	 * Get field type.
	 *
	 * @return field type
	 */
	public ClassDef getFieldType () {
		return this.fieldType;
	}

	//---------------------------------------------------------------------
	// Definition methods
	//---------------------------------------------------------------------

	@Override
	public CtField getBytecodeDefinition () {
		return this.ctField;
	}

	@Override
	public VariableDeclarator getSourceDefinition () {
		return this.fieldDecl;
	}

	public VariableDeclarator getFieldDeclaration () {
		return this.fieldDecl;
	}

	public void setFieldDeclaration (VariableDeclarator fieldDecl) {
		this.fieldDecl = fieldDecl;
	}

	public CtField getCtField () {
		return this.ctField;
	}

	//---------------------------------------------------------------------
	// Other methods
	//---------------------------------------------------------------------

	/**
	 * Return methods which access this field in some way.
	 *
	 * @return methods which access this field
	 */
	public Key2Set<AccessField, MethodDef, FieldDef> getClientAccess () {
		// Filters the application-wide access set by this field as the accessed member.
		return getApplication().getAccessFields().getAllByKey2(this);
	}

	/**
	 * Return methods which access this field in some way.
	 *
	 * @return methods which access this field
	 */
	public IList<MethodDef> getClientMethods () {
		return getClientAccess().getAllKeys1();
	}

	public String format (boolean useSimpleName) {
		// For example "a.B.count", or "B.count" with simple names.
		String cn = getDeclaringClass().format(useSimpleName);
		return cn + "." + getName();
	}

	@Override
	public String toString () {
		return "Field " + format(false);
	}
}
