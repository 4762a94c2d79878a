/*
 * Integer resource identifiers for promo titles and for the default description that is set along
 * with a promo's package.
 */
package ads;

public final class StringIds {
  public static final int augeTitle = 2131886109;
  public static final int atlasTitle = 2131886110;
  public static final int chronosTitle = 2131886112;
  public static final int defaultDescription = 2131886195;
}
