package com.solvovo;

import com.solvovo.host.AppHost;

import org.junit.After;
import org.junit.Before;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Tests through the app as the start command joins it: the host starts before each test and stops after.
 */
public abstract class HostBase {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost(null).start();
    }

    @After
    public void stopHost() {
        host.stop();
        AppHost.resetSdk();
    }

    /** Runs lines of the start command. */
    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    protected List<String> lines(String prefix) {
        return host.output().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    protected String last(String prefix) {
        List<String> lines = lines(prefix);
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    protected long count(String line) {
        return host.output().stream().filter(line::equals).count();
    }

    /** Switches the kit on, bonds it, scans and connects it. */
    protected void connectKit() throws Exception {
        run("kit on", "kit bond", "LPAVSBTManagerRN.scan", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"", "wait 500");
    }

    protected void loginAlexa() throws Exception {
        run("LPAlexaAccountRN.login cb", "browser approve");
    }
}
