/*
 * Integer resource identifiers for the icons the in-house promos draw.
 */
package ads;

public final class IconIds {
  public static final int augeIcon = 2131689473;
  public static final int atlasIcon = 2131689474;
  public static final int chronosIcon = 2131689475;
}
