// Stand-in for the ad mediation library's ad kinds; no ad service here.
package com.valbeto.advertisement.mediation;

public enum AdType {
    Banner,
    InterstitialManuelShow
}
