// Stand-in for the banner ad SDK behind loader.BannerAdLoader (package M8): its load listener; only the members this project uses.
package M8;

public abstract class C_2 {
    /** The banner has loaded. */
    public abstract void b(B_2 loadedAd);

    /** The banner was clicked, leading to [url]. */
    public abstract void c(String url);

    /** The banner failed to load. */
    public abstract void d(String reason);
}
