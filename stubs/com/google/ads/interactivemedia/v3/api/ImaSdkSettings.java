// Stand-in for Google IMA (the interactive media ads SDK is not served here): the members this SDK calls.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private String language = "en";

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }
}
