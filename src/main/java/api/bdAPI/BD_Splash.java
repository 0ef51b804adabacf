/*
 * Shows a Baidu splash ad inside the given parent view and passes each SDK callback (dismissed,
 * failed, present, click, landing page closed) to the caller's SplashListener, one callback to one
 * method. The app id is set globally before the SplashAd is built, and the built ad object is not
 * kept.
 */
package api.bdAPI;

import android.content.Context;
import android.view.ViewGroup;

import api.splash.Splash_API_BD;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashLpCloseListener;

public class BD_Splash extends Splash_API_BD{
    @Override
    public void LoadSplash(final Context context, final ViewGroup adsParent, final String appId, final String adPlaceId,final SplashListener listener) {
        // The app id is set first, so the SplashAd created below runs under this id.
        AdView.setAppSid(context, appId);
        SplashAd.setBitmapDisplayMode(17);
        // Caps the splash video cache at 30 MB.
        SplashAd.setMaxVideoCacheCapacityMb(30);
        SplashAd.setBitmapDisplayMode(17);
        // The listener must be non-null, because every callback calls it with no check.
        new SplashAd(context,adsParent, new SplashLpCloseListener() {

            @Override
            public void onAdDismissed() {
                listener.onDismissed();
            }

            @Override
            public void onAdFailed(String reason) {
                listener.onFailed(reason);
            }

            @Override
            public void onAdPresent() {
                listener.onPresent();
            }

            @Override
            public void onAdClick() {
                listener.onClick();
            }

            @Override
            public void onLpClosed() {
                listener.onLpClosed();
            }

        },adPlaceId, true);
    }
}
