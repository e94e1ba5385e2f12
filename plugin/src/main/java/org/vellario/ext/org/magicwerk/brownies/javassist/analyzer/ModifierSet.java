/*
 * Wraps a modifier bit mask so callers can ask whether it is static, final or synthetic, each
 * query passing the stored bits to ReflectModifier.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectModifier;

/**
 * Modifiers of a class or member, as bits of java.lang.reflect.Modifier (synthetic included).
 */
public class ModifierSet {

	int modifiers;

	ModifierSet(int modifiers) {
		this.modifiers = modifiers;
	}

	/**
	 * Builds a new instance on each call, without caching or checking the bits.
	 */
	public static ModifierSet create(int modifiers) {
		return new ModifierSet(modifiers);
	}

	public boolean isStatic() {
		return ReflectModifier.isStatic(modifiers);
	}

	public boolean isFinal() {
		return ReflectModifier.isFinal(modifiers);
	}

	public boolean isSynthetic() {
		return ReflectModifier.isSynthetic(modifiers);
	}

}
