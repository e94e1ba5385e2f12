/*
 * Abstract Shape base that leaves area() to subclasses and supplies a per-object counter, a shared
 * static list and the default name "base".
 */
package demo;

import java.util.ArrayList;
import java.util.List;

public abstract class Base implements Shape {
	@SuppressWarnings("unused")
	static List<String> names = new ArrayList<>();

	protected int count;

	public String name() {
		return "base";
	}
}
