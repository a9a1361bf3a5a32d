// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

public enum DTBAdNetwork { GOOGLE_AD_MANAGER, ADMOB, OTHER }
