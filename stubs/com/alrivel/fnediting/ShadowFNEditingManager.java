// Stands in for the native libraries "ffmpeg" and "ffmpeginvoke" behind FNEditingManager.run(String[]).
// Under Robolectric (registered by robolectric.properties "shadows=", which also makes the class's
// System.loadLibrary calls no-ops) each command line goes to Debian's ffmpeg program; the "time=" of
// its progress lines is reported through FNEditingManager.updateProgress, and its exit status returned.
package com.alrivel.fnediting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(FNEditingManager.class)
public class ShadowFNEditingManager {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    @Implementation
    protected static int run(String[] cmd) {
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // No input, as on a phone: ffmpeg then declines to overwrite an existing file.
            process.getOutputStream().close();
            Reader reader = new InputStreamReader(process.getInputStream());
            StringBuilder line = new StringBuilder();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    FNEditingManager.updateProgress(time.group(1), time.group(2), time.group(3), time.group(4));
                }
                line.setLength(0);
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }
}
