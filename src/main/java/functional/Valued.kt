package functional

/**
 * Marks a function object that yields values of type V; Mapper's result type is its V.
 */
public interface Valued<out V>
{
}
