/*
 * Declares a two-argument mapping contract that also yields a value, with a nested step type.
 */
package functional

public interface Mapper<in D, in E, out M> : Valued<M>, Function2<D, E, M>
{
    public abstract fun apply(datum: D, element: E): M

    public abstract val step: Step<D, E, M>

    public interface Step<in D, in E, out V> : ResultFunction<V>, Function2<D, E, V>
    {
    }
}
