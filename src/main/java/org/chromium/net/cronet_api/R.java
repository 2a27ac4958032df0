package org.chromium.net.cronet_api;

/**
 * Provides access to resources defined as part of the Cronet API library.
 */
public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int keep_cronet_api = 2131296258;
  }
}
