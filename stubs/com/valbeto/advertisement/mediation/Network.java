// Stand-in for the ad mediation library's network entry: which network, which ad kind, and
// the string resources holding its ad ids. No ad service here.
package com.valbeto.advertisement.mediation;

public class Network {

    private final int res;
    private final int res2;
    private final AdNetworkType adNetworkType;
    private final AdType adType;

    public Network(int res, AdNetworkType adNetworkType, AdType adType) {
        this(res, 0, adNetworkType, adType);
    }

    public Network(int res, int res2, AdNetworkType adNetworkType, AdType adType) {
        this.res = res;
        this.res2 = res2;
        this.adNetworkType = adNetworkType;
        this.adType = adType;
    }

    public int getRes() {
        return res;
    }

    /** The second id resource, or 0 when the network has none. */
    public int getRes2() {
        return res2;
    }

    public AdNetworkType getAdNetworkType() {
        return adNetworkType;
    }

    public AdType getAdType() {
        return adType;
    }
}
