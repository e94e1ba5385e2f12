/*
 * The contract Base and Circle fulfil: one method returning an area as a double.
 */
package demo;

public interface Shape {
	double area();
}
