/*
 * An annotation type with one required string element; it declares no retention, so the default
 * CLASS retention applies.
 */
package demo;

public @interface Tag {
	String value();
}
