package com.pelmevik.mesapreflop;

public final class BuildConfig {
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

  public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

  public static final String APPLICATION_ID = "com.pelmevik.mesapreflop";

  public static final String BILLING_PRODUCT_ID = "moduveris_sin_anuncios";

  public static final boolean ADS_TEST_MODE = false;

  public static final String PLAY_BILLING_PUBLIC_KEY = "";
}
