package demo;

public abstract class Base implements Shape {
	protected int count;

	public String name() {
		return "base";
	}
}
