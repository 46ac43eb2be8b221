/*
 * Callback that takes one untyped argument and returns an untyped result, and extends Kotlin's
 * Function marker.
 */
package app.function;

public interface Function1 extends kotlin.Function {
	Object apply(Object arg);
}
