/*
 * Prints a radius-2 circle's area plus the static list's size, which is 12.0 while the list stays
 * empty; old() has an empty body.
 */
package demo;

public class Main {
	public static void main(String[] args) {
		Shape s = new Circle(2);
		System.out.println(s.area() + Base.names.size());
	}

	@Deprecated
	static void old() throws java.io.IOException {
	}
}
