// Stand-in for the ad mediation library: no ad service here. A banner list gets a plain grey
// "Ad" bar in the container; an interstitial list gets a placeholder Adv handed to the listener.
package com.valbeto.advertisement.mediation;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbeto.advertisement.mediation.networks.OnIntAdListener;

import java.util.ArrayList;
import java.util.List;

public class Mediation {

    private static final int BANNER_HEIGHT_DP = 50;

    private final Activity activity;
    private final int containerId;
    private List<Network> networks;
    private OnIntAdListener listener;
    private Adv adv;

    public Mediation(Activity activity, int containerId, List<Network> networks) {
        this.activity = activity;
        this.containerId = containerId;
        this.networks = networks;
    }

    public void setOnIntAdListener(OnIntAdListener listener) {
        this.listener = listener;
    }

    public void setNetworks(ArrayList<Network> networks) {
        this.networks = networks;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    /** The first network of the list decides the kind of ad. An empty list loads nothing. */
    public void loadAdv() {
        if (networks == null || networks.isEmpty())
            return;
        if (networks.get(0).getAdType() == AdType.Banner)
            showBanner();
        else
            loadInterstitial();
    }

    private void showBanner() {
        View found = activity.findViewById(containerId);
        if (!(found instanceof ViewGroup))
            return;
        ViewGroup container = (ViewGroup) found;
        TextView bar = new TextView(activity);
        bar.setText("Ad");
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(Color.BLACK);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bar.setBackgroundColor(Color.LTGRAY);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BANNER_HEIGHT_DP, activity.getResources().getDisplayMetrics()));
        container.removeAllViews();
        container.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    private void loadInterstitial() {
        adv = new Adv(activity, this);
        if (listener != null)
            listener.loaded(adv);
    }

    void adClosed(Adv closed) {
        if (closed == adv)
            adv = null;
        if (listener != null)
            listener.closed();
    }

    /** Drops the listener and the ad; a placeholder still showing is closed without a callback. */
    public void onDestroy() {
        listener = null;
        Adv current = adv;
        adv = null;
        if (current != null)
            current.dismiss();
    }
}
