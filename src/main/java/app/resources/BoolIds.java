/*
 * Holds bool entry identifiers under the prefix 0x7f06; for example, 0x7f060083 is 2131099648 plus
 * 131, giving 2131099779.
 */
package app.resources;

public abstract class BoolIds
{
  public static int bool_7f060083 = 2131099779;
  public static int bool_7f0603d6 = 2131100630;
  public static int bool_7f060431 = 2131100721;
  public static int bool_7f06044c = 2131100748;
  public static int bool_7f06044d = 2131100749;
  public static int bool_7f060450 = 2131100752;
}
