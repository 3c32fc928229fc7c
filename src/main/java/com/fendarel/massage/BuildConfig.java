package com.fendarel.massage;

/** Build flags of this build (the domestic flavour, not the Google Play one). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fendarel.massage";
    public static final boolean isGoogle = false;
}
