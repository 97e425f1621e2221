package com.ralrinix.beardcamlive.ads;

import android.content.Context;

public class AdThrottle {

    // Shows an ad once every adInterval calls, while ads are enabled
    public static void countAndShowAd(Context context){
        // With adInterval 5, calls one to four only increment, and the fifth call resets to 1 and
        // shows an ad if ads are enabled.
        if(AdState.adInterval==AdState.adCounter){
            AdState.adCounter=1;
            if(AdState.adsEnabled){
                AdDisplay.show(context);
            }
        }else {
            AdState.adCounter++;
        }
    }

}
