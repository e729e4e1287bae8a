/*
 * Returns the drawable resource id that a resource-backed Icon was built from.
 */
package app.icon;

import android.graphics.drawable.Icon;

public final class IconResourceId {
  public static int resolveResId(Icon icon) {
    return icon.getResId();
  }
}
