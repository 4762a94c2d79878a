/*
 * Gives the app's resource ids for the promo views short names, so ad code can find each view in
 * the inflated promo layout by one constant.
 */
package ads;

/**
 * Views of the promo layout (LayoutIds.promoLayout).
 */
public final class PromoViewIds {
  public static final int icon = com.selvetor.atlas.R.id.promo_icon;
  public static final int title = com.selvetor.atlas.R.id.promo_title;
  public static final int text = com.selvetor.atlas.R.id.promo_text;
  public static final int description = com.selvetor.atlas.R.id.promo_description;
  public static final int installHint = com.selvetor.atlas.R.id.promo_install_hint;
  public static final int clickTarget = com.selvetor.atlas.R.id.promo_click_target;
}
