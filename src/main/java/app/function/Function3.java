package app.function;

/**
 * Takes three arguments; the arguments and the result are untyped Object values.
 */
public interface Function3 extends D5.c_2 {
	Object apply(Object arg1, Object arg2, Object arg3);
}
