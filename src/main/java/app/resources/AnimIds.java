/*
 * Holds one integer identifier, 0x7f0b004a, whose decimal value 2131427402 equals the hex in its
 * field name.
 */
package app.resources;

public abstract class AnimIds
{
  public static int anim_7f0b004a = 2131427402;
}
