// The start command's session under Robolectric: starts the app, then plays each line of standard input.
package com.solvovo.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class StartSession {
    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        ShadowLog.stream = System.err;
        AppHost host = new AppHost(out).start();
        host.startBroker();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        host.runAll(() -> new Iterator<String>() {
            private String next;

            @Override
            public boolean hasNext() {
                try {
                    return next != null || (next = reader.readLine()) != null;
                } catch (java.io.IOException e) {
                    return false;
                }
            }

            @Override
            public String next() {
                String line = next;
                next = null;
                return line;
            }
        }, error -> out.println("error " + error));
        out.flush();
        host.stop();
    }
}
