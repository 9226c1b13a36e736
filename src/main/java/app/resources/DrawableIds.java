/*
 * Holds drawable entry identifiers under the prefix 0x7f08 (2131230720), with values rising in
 * declaration order; for example, 0x7f0800fb adds 251 to give 2131230971.
 */
package app.resources;

public abstract class DrawableIds
{
  public static int drawable_7f0800fb = 2131230971;
  public static int drawable_7f0801bb = 2131231163;
  public static int drawable_7f0801bd = 2131231165;
  public static int drawable_7f08026e = 2131231342;
  public static int drawable_7f08026f = 2131231343;
  public static int drawable_7f080270 = 2131231344;
  public static int drawable_7f080279 = 2131231353;
  public static int drawable_7f08027c = 2131231356;
  public static int drawable_7f080294 = 2131231380;
}
