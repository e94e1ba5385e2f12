/*
 * A Shape whose area() uses 3 for pi (radius 2 gives 2 * 2 * 3 = 12) and increments the inherited
 * counter on each call; name() yields "circle base".
 */
package demo;

public class Circle extends Base {
	double radius;

	public Circle(double radius) {
		this.radius = radius;
	}

	@Override
	public double area() {
		count++;
		return radius * radius * 3;
	}

	@Override
	public String name() {
		return "circle " + super.name();
	}
}
