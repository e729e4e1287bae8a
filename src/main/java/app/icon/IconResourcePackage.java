/*
 * Returns the name of the package that holds the resource behind a resource-backed Icon.
 */
package app.icon;

import android.graphics.drawable.Icon;

public final class IconResourcePackage {
  public static String resolvePackage(Icon icon) {
    return icon.getResPackage();
  }
}
