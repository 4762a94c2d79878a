/*
 * Integer resource identifier of the layout inflated for each in-house promo.
 */
package ads;

public final class LayoutIds {
  public static final int promoLayout = 2131493026;
}
