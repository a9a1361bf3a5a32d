// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

public final class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }

    public DTBAdNetwork getNetwork() { return network; }
}
