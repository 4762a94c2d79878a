/*
 * Joins a varargs invoke with Kotlin's Function marker under one result type.
 */
package functional

public interface ResultFunction<out R> : VarargsFunction<R>, Function<R>
{
}
