// Stand-in for the banner ad SDK behind loader.BannerAdLoader (package M8): the loaded banner; only the members this project uses.
package M8;

import android.view.View;

public class B_2 {
    /** The banner's view. */
    public final View a;

    public B_2(View a) {
        this.a = a;
    }
}
