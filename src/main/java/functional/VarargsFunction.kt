/*
 * Declares one invoke that takes any number of nullable arguments and returns R.
 */
package functional

public interface VarargsFunction<out R>
{
    public abstract fun invoke(vararg arguments: Any?): R
}
