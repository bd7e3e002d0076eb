package com.kwai.chat.components.resources;

/**
 * Resource ids used by the helper classes of this component.
 */
public final class ResourceIds {

  // String Ids
  public static final class StringIds {

    /**
     * Plain integer constants passed as string resource ids. Each must equal the id the app's
     * resources give that string.
     */
    public static final int app_name = 2131623976;

    public static final int network_unavailable = 2131624097;
    public static final int sdcard_is_busy = 2131624168;
    public static final int sdcard_is_full = 2131624169;
    public static final int sdcard_unmounted = 2131624170;
  }
}
