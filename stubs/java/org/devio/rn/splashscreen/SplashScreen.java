// Stand-in for react-native-splash-screen: show(activity) shows nothing, since the JavaScript app that
// would hide it is played by the host.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
