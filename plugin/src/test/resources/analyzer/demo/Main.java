package demo;

import java.util.ArrayList;
import java.util.List;

public class Main {
	@SuppressWarnings("unused")
	static List<String> names = new ArrayList<>();

	public static void main(String[] args) {
		Shape s = new Circle(2);
		System.out.println(s.area() + names.size());
	}

	@Deprecated
	static void old() throws java.io.IOException {
	}
}
