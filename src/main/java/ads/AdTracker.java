package ads;

/**
 * Tracks a provider's ads; a provider holds one in its tracker field.
 */
public interface AdTracker {
}
