package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.PrintTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;

/**
 * Definition of an element with modifiers.
 *
 */
public abstract class ModifierDef extends BaseDef implements ClassMember, IAnnotatedElement {

	ClassDef parentClass;
	AnnotationsDef annotationsDef;

	/** Modifiers according to java.lang.reflect.Modifier. */
	Integer modifiers;

	/**
	 * Generic signature of member.
	 * <p>
	 * The generic signature can be different to the plain type if generics are used.
	 * E.g. for a field {@code List<String> name} the plain type is {@code java.util.List}
	 * while the generic signature will return type {@code java.util.List<java.lang.String>}.
	 */
	ReflectSignature.IGeneric genericType;

	//---------------------------------------------------------------------------
	// Constructors

	public ModifierDef(ClassDef parentClass, String name) {
		super(name);
		this.parentClass = parentClass;
	}

	//---------------------------------------------------------------------------
	// BaseDef

	@Override
	public ClassDef getDeclaringClass() {
		return parentClass;
	}

	@Override
	public BaseDef getParent() {
		// Subclasses whose parent class may be null must override this, as the assertion message
		// states.
		assert parentClass != null : "Classes where classDef can be null must override";
		return parentClass;
	}

	@Override
	public BaseDef getDeclaring() {
		assert parentClass != null : "Classes where classDef can be null must override";
		return parentClass;
	}

	public ReflectSignature.IGeneric getGenericType() {
		return genericType;
	}

	public String getGenericSignature() {
		// Returns empty string if has no generic signature
		if (!isDeclared()) {
			// Returns null for members without bytecode, and "" for declared members without a
			// generic signature, so callers can tell the two apart.
			return null;
		}
		String gs = doGetGenericSignature();
		return (gs != null) ? gs : "";
	}

	abstract String doGetGenericSignature();

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return annotationsDef;
	}

	/**
	 * modifiers stays null until set; getAccess and getModifierSet then return null as well.
	 */
	public Integer getModifiers() {
		return modifiers;
	}

	public Access getAccess() {
		return (modifiers != null) ? Access.of(modifiers) : null;
	}

	public ModifierSet getModifierSet() {
		return (modifiers != null) ? ModifierSet.create(modifiers) : null;
	}

	public boolean isDeclared() {
		// A member counts as declared exactly when it has a bytecode definition.
		return isBytecodeDefined();
	}

	public boolean isBytecodeDefined() {
		return (getBytecodeDefinition() != null);
	}

	public abstract Object getBytecodeDefinition();

	public boolean isSourceDefined() {
		return (getSourceDefinition() != null);
	}

	public abstract Node getSourceDefinition();

	public abstract void releaseSourceDefinition();

	public String getSourceText() {
		return PrintTools.toString(getSourceDefinition(), null);
	}

	public SourceDef getSourceDef() {
		// The source comes from the implementing class, and there is none when that class has no
		// relative source path. The class source is loaded before the SourceDef is looked up by
		// that path.
		ClassDef cd = getImplementingClass();
		FilePath path = cd.getSourceRelativePath();
		if (path == null) {
			return null;
		}
		getApplicationSourceLoader().loadSource(cd);
		return getApplication().getSourceDefs().getByKey1(path.getPath());
	}

}
