package app.function;

/**
 * Takes one argument; the argument and the result are untyped Object values.
 */
public interface Function1 extends D5.c_2 {
	Object apply(Object arg);
}
