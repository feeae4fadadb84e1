/*
 * Checks that ProxyAudioExchange keeps its log line-whole when four threads call log at once. The
 * proxy writes pae_001.log in a fresh folder. After three header lines, each log call must appear
 * as one line of eight digits, a space and the text, and stop(INPUT) adds one last line.
 */
package com.box.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ProxyAudioExchangeTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void keepsLinesWholeWhenThreadsLogAtOnce() throws Exception {
        File dir = _folder.getRoot();
        final ProxyAudioExchange proxy = new ProxyAudioExchange(dir, AdaptiveBoxExchangeTest.settings(8000, 500),
                new AdaptiveBoxExchangeTest.FakeAudio(1024, true, true));
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final String name = "thread" + t;
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 2000; i++)
                        proxy.log(name + " line " + i);
                }
            });
            threads[t].start();
        }
        // All threads are joined first, so every log call lands before the stop line, which the
        // count of 3 + 8000 + 1 expects last.
        for (Thread thread : threads)
            thread.join();
        proxy.stop(IAudioExchange.INPUT);

        List<String> lines = Files.readAllLines(new File(dir, "pae_001.log").toPath());
        assertEquals(3 + 4 * 2000 + 1, lines.size());
        // Any interleaving inside a line would break this pattern.
        for (String line : lines.subList(3, lines.size() - 1))
            assertTrue(line, line.matches("\\d{8} thread\\d line \\d+"));
    }
}
