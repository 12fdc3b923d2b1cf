/*
 * Robolectric tests of Alexa login, logout and token refresh. Each test passes scripted steps to
 * run: React Native calls, a browser approve or deny, or a cloud refusal. The latest output line
 * with a given prefix, read through last, is then compared with the expected callback results and
 * account-state events. Tokens the SDK would hand out are checked against the tokens recorded by
 * the host's cloud.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeMap;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AlexaLoginTest extends HostBase {

    private LPAlexaAccount account() {
        return LPAVSManager.getInstance(host.application()).getAccount();
    }

    /** What the SDK gets when it needs the token, asked off the main thread as the SDK asks. */
    private String accessToken() throws Exception {
        String token = Executors.newSingleThreadExecutor().submit(() -> account().getAccessToken()).get();
        host.settle();
        return token;
    }

    @Test
    public void approvedLoginMakesTheAccountValid() throws Exception {
        run("LPAlexaAccountRN.getState cb");
        // Before any login, getState reports 2.
        assertEquals("callback LPAlexaAccountRN.getState: [2]", last("callback"));
        run("LPAlexaAccountRN.login cb", "browser approve", "LPAlexaAccountRN.getState cb");
        assertEquals("callback LPAlexaAccountRN.login: [null,0]", last("callback LPAlexaAccountRN.login"));
        // After an approved login, the login callback carries code 0 and the state, as both
        // callback and event, becomes 0.
        assertEquals("callback LPAlexaAccountRN.getState: [0]", last("callback"));
        assertEquals("event LPVSAccountStateChangeNotify: 0", last("event LPVSAccountStateChangeNotify"));
        // The token the SDK now hands out must be one that the host's cloud recorded as issued.
        assertTrue(host.cloud().accessTokens.contains(accessToken()));
    }

    @Test
    public void cancelledOrRefusedLoginsFail() throws Exception {
        // A browser denial ends the login with code 2.
        run("LPAlexaAccountRN.login cb", "browser deny");
        assertEquals("callback LPAlexaAccountRN.login: [null,2]", last("callback"));
        // With the cloud refusing, even an approved browser step ends the login with code 1, and
        // the state stays at 2, as before any login.
        run("cloud lwa refuse", "LPAlexaAccountRN.login cb", "browser approve", "LPAlexaAccountRN.getState cb");
        assertEquals("callback LPAlexaAccountRN.login: [null,1]", last("callback LPAlexaAccountRN.login"));
        assertEquals("callback LPAlexaAccountRN.getState: [2]", last("callback"));
    }

    @Test
    public void logoutForgetsTheAccountAndTheMusicInfo() throws Exception {
        run("LPAlexaAccountRN.login cb", "browser approve");
        // Music info is set first, so the test can show that after logout getCurrentMusicInfo
        // produces no player callback line.
        MainApplication.Companion.setCurrentMusicInfo(new WritableNativeMap());
        run("LPAlexaAccountRN.logout cb", "LPAlexaAccountRN.getState cb", "LPAVSPlayerRN.getCurrentMusicInfo cb");
        assertEquals("callback LPAlexaAccountRN.getState: [2]", last("callback"));
        assertEquals("event LPVSAccountStateChangeNotify: 2", last("event LPVSAccountStateChangeNotify"));
        assertNull(last("callback LPAVSPlayerRN"));
        // Once the account is forgotten, the SDK gets no token.
        assertNull(accessToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndARefusedRefreshInvalidatesTheAccount() throws Exception {
        run("LPAlexaAccountRN.login cb", "browser approve");
        String first = accessToken();
        // commit writes synchronously, so the expiry of 0 is stored before accessToken runs on
        // another thread and finds the saved token expired.
        AvsUtil.getPreferences(host.application()).edit().putLong(LPAlexaAccount.TOKEN_EXPIRES, 0).commit();
        String refreshed = accessToken();
        // A refresh must yield a different token that the cloud also issued.
        assertNotEquals(first, refreshed);
        assertTrue(host.cloud().accessTokens.contains(refreshed));
        AvsUtil.getPreferences(host.application()).edit().putLong(LPAlexaAccount.TOKEN_EXPIRES, 0).commit();
        // The cloud refuses before the second expired request, so that refresh fails; this must
        // give a null token and move the state to 1.
        run("cloud lwa refuse");
        assertNull(accessToken());
        run("LPAlexaAccountRN.getState cb");
        assertEquals("callback LPAlexaAccountRN.getState: [1]", last("callback"));
        assertEquals("event LPVSAccountStateChangeNotify: 1", last("event LPVSAccountStateChangeNotify"));
        // getState is asked only once here, after the refusal, so any [0] line would mean a valid
        // state was reported during the refused refresh.
        assertFalse(host.output().contains("callback LPAlexaAccountRN.getState: [0]"));
    }
}
