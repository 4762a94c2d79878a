/*
 * Fills banner slots with promotions for other apps instead of network ads. The constructor
 * registers three built-in promos. Each banner request shuffles a copy of the list and shows the
 * first promo that qualifies, falling back to the runnable when none does. A promo inflates a
 * layout and fills in its icon, title, a random tagline and a description. On a tap it reports the
 * click, then opens its own intent or a Play Store page.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class InhouseProvider extends AdProvider {

    @NonNull
    public final List<InhousePromo> promos = new ArrayList<>();
    /**
     * Shared by all promos to pick taglines.
     */
    public final static Random random = new Random();

    public InhouseProvider() {
        promos.add(new InhousePromo()
                .setPackage("com.selvetor.chronos")
                .setIconRes(IconIds.chronosIcon)
                .setTitleRes(StringIds.chronosTitle)
                .setArrayRes(StringArrayIds.chronosTextsRes)
        );

        promos.add(new InhousePromo()
                .setPackage("com.selvetor.auge")
                .setIconRes(IconIds.augeIcon)
                .setTitleRes(StringIds.augeTitle)
                .setArrayRes(StringArrayIds.augeTextsRes)
        );

        promos.add(new InhousePromo()
                .setPackage("com.selvetor.atlas")
                .setIconRes(IconIds.atlasIcon)
                .setTitleRes(StringIds.atlasTitle)
                .setArrayRes(StringArrayIds.atlasTextsRes)
        );
    }

    @Override
    public void showBanner(Activity activity, @NonNull ViewGroup group, @NonNull Runnable runnable) {
        // Clearing first means a failed pick leaves the container empty before the fallback runs.
        group.removeAllViews();

        final InhousePromo promo = pickPromo(activity);

        if (promo != null) {
            promo.show(activity, group, this);
        } else {
            runnable.run();
        }
    }

    @Nullable
    public InhousePromo pickPromo(Context context) {
        // Shuffling a copy keeps registration order in the shared list while varying which
        // qualifying promo appears.
        List<InhousePromo> promos = new ArrayList<>(this.promos);
        Collections.shuffle(promos);

        for (InhousePromo p : promos) {
            if (p.shouldShow(context)) {
                return p;
            }
        }

        return null;
    }

    @NonNull
    public static Random getRandom() {
        return random;
    }

    public InhouseProvider addPromo(InhousePromo promo) {
        this.promos.add(promo);
        return this;
    }

    public static class InhousePromo {
        public String packageName;
        /**
         * When set, it replaces the store link and makes the promo always eligible.
         */
        public Intent intent;
        public int iconRes;
        public int titleRes;
        public int arrayRes;
        public int descriptionRes;

        public String pickRandomText(Context context) {
            String[] texts = context.getResources().getStringArray(this.arrayRes);
            // The array needs at least one entry because nextInt requires a positive bound; for
            // example, three texts give an index from 0 to 2.
            final int r = getRandom().nextInt(texts.length);
            return texts[r];
        }

        public void launch(Context context) {
            Intent launchIntent = intent;
            if (launchIntent == null) {
                // The referrer is already percent-encoded, so it stays a single query parameter of
                // the store URL.
                final String GOOGLE_REF = "utm_source%3D" + context.getPackageName() + "%26utm_medium%3Dinapp%26utm_campaign%3Dinhouse_promote_android";
                final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + GOOGLE_REF;
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(GOOGLE_PLAY_URL));
            }

            // Any launch failure, such as no app handling the intent, is caught and dropped so
            // that a tap does not crash.
            try {
                if (context instanceof Activity) {
                    context.startActivity(launchIntent);
                } else {
                    // Starting an activity from a context that is not an activity needs the
                    // new-task flag.
                    context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Throwable throwable) {}
        }

        public InhousePromo setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public InhousePromo setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public InhousePromo setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public InhousePromo setArrayRes(int arrayRes) {
            this.arrayRes = arrayRes;
            return this;
        }

        public InhousePromo setDescriptionRes(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        public InhousePromo setPackage(String packageName) {
            this.packageName = packageName;
            // This also resets the description to the default, so a custom description must be set
            // after this call.
            this.descriptionRes = StringIds.defaultDescription;
            return this;
        }

        public void show(final Activity activity, @NonNull final ViewGroup group, final AdProvider provider) {
            group.removeAllViews();
            // Inflating into the group attaches the promo layout, so the id lookups below search
            // that layout.
            activity.getLayoutInflater().inflate(LayoutIds.promoLayout, group);

            ImageView imageView = group.findViewById(PromoViewIds.icon);
            imageView.setImageResource(this.iconRes);

            TextView titleView = group.findViewById(PromoViewIds.title);
            titleView.setText(this.titleRes);

            TextView textView = group.findViewById(PromoViewIds.text);
            textView.setText(this.pickRandomText(activity));

            TextView descriptionView = group.findViewById(PromoViewIds.description);
            descriptionView.setText(this.descriptionRes);

            // The install hint is hidden for promos with their own intent, since they do not lead
            // to a store page.
            if (intent != null) {
                group.findViewById(PromoViewIds.installHint).setVisibility(View.GONE);
            }

            group.findViewById(PromoViewIds.clickTarget).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is reported before launching, to the provider passed in.
                    provider.notifyClick(activity, AdType.Inhouse);
                    launch(activity);
                }
            });
        }

        // Shown when it has its own intent or the promoted app is not installed.
        public boolean shouldShow(Context context) {
            if (intent != null) {
                return true;
            }

            try {
                // This throws when the package is absent, and that is what makes the promo
                // eligible.
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }

            return false;
        }
    }
}
