// Stand-in for react-native-splash-screen, under the name the code calls: shows nothing, since the
// JavaScript app that would hide it is played by the host.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void a(Activity activity) {
    }
}
