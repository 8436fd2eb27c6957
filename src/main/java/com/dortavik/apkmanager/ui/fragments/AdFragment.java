/*
 * Shows one banner ad inside a LinearLayout inflated by onCreateView, creating the AdView in
 * onActivityCreated and tying its pause, resume and destroy to the fragment's lifecycle.
 * onCreateView must run before onActivityCreated, because the banner is added to the holder layout
 * it creates.
 */
package com.dortavik.apkmanager.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dortavik.apkmanager.R;

public class AdFragment extends Fragment {
    private LinearLayout adsHolderLayout;
    private AdView mAdView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The banner is built in code, so its size and ad unit id are set here, before loadAd is
        // called.
        mAdView = new AdView(getContext());
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.adunit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only a GONE banner is made visible; a banner that is INVISIBLE is left as it is.
                if (mAdView.getVisibility() == View.GONE) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        // adsHolderLayout is non-null here only because onCreateView has already run.
        adsHolderLayout.addView(mAdView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        adsHolderLayout = (LinearLayout) inflater.inflate(R.layout.ads_layout, container, false);
        return adsHolderLayout;
    }

    @Override
    public void onPause() {
        // Pause the AdView.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume the AdView.
        if (mAdView != null) {
            mAdView.resume();

        }
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            // The listener is detached and the banner is taken out of the holder before destroy,
            // so nothing calls back into a destroyed view.
            mAdView.pause();
            mAdView.setAdListener(null);
            adsHolderLayout.removeAllViews();
            mAdView.destroy();
        }
        super.onDestroy();
    }

}
