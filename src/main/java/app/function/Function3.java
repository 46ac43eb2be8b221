/*
 * Callback that takes three untyped arguments and returns an untyped result, and extends Kotlin's
 * Function marker.
 */
package app.function;

public interface Function3 extends kotlin.Function {
	Object apply(Object arg1, Object arg2, Object arg3);
}
