/*
 * Default tracker for every provider; declares no members of its own.
 */
package ads;

public class NoOpAdTracker implements AdTracker {
}
