// Stand-in for the ad mediation library's network kinds; no ad service here.
package com.valbeto.advertisement.mediation;

public enum AdNetworkType {
    Admob,
    Facebook,
    UnityAd,
    Huawei
}
