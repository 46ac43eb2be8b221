/*
 * Callback that takes two untyped arguments and returns an untyped result, and extends Kotlin's
 * Function marker.
 */
package app.function;

public interface Function2 extends kotlin.Function {
	Object apply(Object arg1, Object arg2);
}
