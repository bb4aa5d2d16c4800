// Stand-in for the ad mediation library's interstitial listener; no ad service here.
package com.valbeto.advertisement.mediation.networks;

import com.valbeto.advertisement.mediation.Adv;

public interface OnIntAdListener {

    void loaded(Adv ad);

    void closed();
}
