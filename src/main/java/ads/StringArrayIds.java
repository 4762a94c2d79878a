/*
 * Integer resource identifiers of the tagline arrays that promos pick texts from.
 */
package ads;

public final class StringArrayIds {
  public static final int augeTextsRes = 2130903040;
  public static final int atlasTextsRes = 2130903041;
  public static final int chronosTextsRes = 2130903042;
}
