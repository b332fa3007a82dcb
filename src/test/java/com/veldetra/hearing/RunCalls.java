package com.veldetra.hearing;

import com.veldetra.hearing.stubs.SppHearingAid;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app and hands it the calls of the file named by
 * -Dcalls, one a line: feature, action and the JSON arguments array, as cordova.exec sends them.
 * Every result is printed as it arrives; after each call it waits until the plugin has been quiet
 * for -Dquiet ms (4000 by default), so that late results from background threads are seen too.
 * AWHAControl's calls reach the SPP hearing aid stand-in, which is set up before the first call.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        // Without -Dcalls, file is null and Paths.get fails before any call is made.
        String file = System.getProperty("calls");
        long quiet = Long.getLong("quiet", 4000);
        CordovaHost host = new CordovaHost(true);
        // Set up before the first line, so any AWHAControl call finds the aid.
        SppHearingAid aid = new SppHearingAid(host.controller.get().getApplication());
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps spaces inside the JSON arguments.
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            // A line with only feature and action gets an empty arguments array.
            host.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            // Each line waits at most 120 s, even if results keep coming.
            host.settle(quiet, 120_000);
        }
        host.destroy();
        aid.drop();
    }
}
