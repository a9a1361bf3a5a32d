// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
