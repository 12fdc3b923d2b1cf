/*
 * Walks the IoT account module through sign-up, email confirmation, sign-in, password reset and
 * sign-out against the host's fake account cloud. call() runs one module line and returns the
 * argument list of the first callback it produced, settling the host until one appears. code()
 * reads the newest confirmation code the cloud logged, so a test can pass it back. Answers are
 * compared as literal JSON text, so field order and wording matter.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IotAccountTest extends HostBase {
    private static final String ACCOUNT = "\"ann@mail.example\"";

    /** Runs one call and answers what its callback got. */
    private String call(String line) throws Exception {
        // Only output after this index counts, so an earlier call's callback cannot be taken for
        // this one's.
        int before = host.output().size();
        host.run(line);
        // Checks up to 100 times with a settle between checks; if no callback arrives, the result
        // is null.
        for (int i = 0; i < 100; i++) {
            for (String out : host.output().subList(before, host.output().size())) {
                if (out.startsWith("callback ")) {
                    // Keeps what follows ": ", so "callback X.y: [{\"status\":0}]" gives
                    // "[{\"status\":0}]".
                    return out.substring(out.indexOf(": ") + 2);
                }
            }
            host.settle();
        }
        return null;
    }

    private String code() {
        // reduce keeps the last matching line, so after a resend the newest code is used; get
        // throws if no code was logged at all.
        String line = host.output().stream().filter(l -> l.startsWith("cloud code ")).reduce((a, b) -> b).get();
        // The code is the last space-separated word of that line, wrapped in quotes to serve as a
        // command argument.
        return "\"" + line.substring(line.lastIndexOf(' ') + 1) + "\"";
    }

    private void signUpAndConfirm() throws Exception {
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTSignup " + ACCOUNT + " \"Ann\" \"pw1\" cb"));
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTConfirmEmailAddress " + ACCOUNT + " " + code() + " cb"));
    }

    @Test
    public void signUpConfirmAndSignIn() throws Exception {
        signUpAndConfirm();
        String login = call("LPIotAccountRN.LPIoTLogin " + ACCOUNT + " \"pw1\" cb");
        assertTrue(login, login.startsWith("[{\"status\":0,\"message\":\"success\",\"userInfo\":{"));
        assertTrue(login.contains("\"account\":\"ann@mail.example\""));
        assertTrue(call("LPIotAccountRN.getLPLoginState cb").contains("\"status\":0"));
        assertTrue(call("LPIotAccountRN.getLPLoginState cb").contains("\"account\":\"ann@mail.example\""));
        assertEquals("[{\"status\":0,\"message\":\"Success\"}]", call("LPIotAccountRN.iotEnabledSkill true cb"));
        assertEquals("[{\"status\":0,\"message\":\"success\"}]", call("LPIotAccountRN.LPLogout cb"));
        // After logout the state call reports failure, and enabling the skill answers status 2,
        // not signed in.
        assertEquals("[{\"status\":1,\"message\":\"failure!\"}]", call("LPIotAccountRN.getLPLoginState cb"));
        assertEquals("[{\"status\":2,\"message\":\"Not signed in\"}]", call("LPIotAccountRN.iotEnabledSkill true cb"));
    }

    @Test
    public void unconfirmedAccountsAreToldApartAndRefused() throws Exception {
        // An unknown address answers status 1. After a sign-up without confirmation the same check
        // answers status 2, and login is refused with status 3.
        assertEquals("[{\"status\":1,\"message\":\"User does not exist\"}]",
                call("LPIotAccountRN.LPIoTConfirmationUserWithEmail " + ACCOUNT + " \"pw1\" cb"));
        call("LPIotAccountRN.LPIoTSignup " + ACCOUNT + " \"Ann\" \"pw1\" cb");
        assertEquals("[{\"status\":2,\"email\":\"ann@mail.example\",\"username\":\"ann@mail.example\"}]",
                call("LPIotAccountRN.LPIoTConfirmationUserWithEmail " + ACCOUNT + " \"pw1\" cb"));
        assertTrue(call("LPIotAccountRN.LPIoTLogin " + ACCOUNT + " \"pw1\" cb").startsWith("[{\"status\":3,"));
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTResendConfirmationCode " + ACCOUNT + " cb"));
        // A wrong code fails with status 3. The newest code, the second one logged after the
        // resend, confirms the account.
        assertTrue(call("LPIotAccountRN.LPIoTConfirmEmailAddress " + ACCOUNT + " \"x\" cb").startsWith("[{\"status\":3,"));
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTConfirmEmailAddress " + ACCOUNT + " " + code() + " cb"));
        assertEquals(2, host.output().stream().filter(l -> l.startsWith("cloud code ")).count());
        assertTrue(call("LPIotAccountRN.LPIoTConfirmationUserWithEmail " + ACCOUNT + " \"pw1\" cb").startsWith("[{\"status\":0,"));
        assertTrue(call("LPIotAccountRN.LPIoTLogin " + ACCOUNT + " \"wrong\" cb").startsWith("[{\"status\":3,"));
    }

    @Test
    public void resetPasswordSignsInWithTheNewOne() throws Exception {
        signUpAndConfirm();
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTSendForgetPasswordToEmail " + ACCOUNT + " cb"));
        assertEquals("[{\"status\":0}]", call("LPIotAccountRN.LPIoTSendResetPassword " + ACCOUNT + " " + code() + " \"pw2\" cb"));
        assertTrue(call("LPIotAccountRN.LPIoTLogin " + ACCOUNT + " \"pw1\" cb").startsWith("[{\"status\":3,"));
        assertTrue(call("LPIotAccountRN.LPIoTLogin " + ACCOUNT + " \"pw2\" cb").startsWith("[{\"status\":0,"));
    }

    @Test
    public void unreachableServerIsARequestFailure() throws Exception {
        // The account URL is pointed at a local address the test expects to be unreachable, so
        // sign-up must answer status 1 with a request-failure message.
        host.run("setting iot_account_url http://127.0.0.1:9/iot/account");
        String answer = call("LPIotAccountRN.LPIoTSignup " + ACCOUNT + " \"Ann\" \"pw1\" cb");
        assertTrue(answer, answer.startsWith("[{\"status\":1,\"message\":\"Request failure"));
    }
}
