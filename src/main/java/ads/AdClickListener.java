/*
 * Contract for reporting which provider and ad type the user clicked.
 */
package ads;

import android.content.Context;

public interface AdClickListener {
    void onAdClicked(Context context, AdProvider provider, AdType type);
}
