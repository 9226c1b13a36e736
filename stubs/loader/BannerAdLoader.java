// Stand-in for the banner ad SDK's loader (loader.BannerAdLoader): only the members this project calls; fetches nothing.
package loader;

import M8.B_2;
import M8.C_2;
import android.content.Context;
import android.view.View;

public class BannerAdLoader {
    private final Context context;

    public BannerAdLoader(Context context) {
        this.context = context;
    }

    /** Loads a plain view as the banner of [adUnitId] and tells [listener] at once. */
    public void loadAd(String adUnitId, C_2 listener, String a, String b) {
        listener.b(new B_2(new View(context)));
    }
}
