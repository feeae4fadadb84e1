/*
 * Powers the adaptive exchange up against either the Box stub, through AndroidAudioExchange, or
 * FakeAudio, and checks detection, reading, writing and the error codes of power. A settings
 * object with Unknown filter and inversion types is handed in, and power(true, ...) writes the
 * detected types back into that same object, where the tests read them. read and write move one
 * short per byte. The exchange runs its own audio loop, so the tests poll for results, and
 * power(false, 0, null) stops it.
 */
package com.box.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.box.exchange.BoxExchangeSettings.FilterType;
import com.box.exchange.BoxExchangeSettings.InvertionType;
import com.box.stub.Box;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveBoxExchangeTest {
    private AudioManager _am;

    @Before
    public void plugIn() {
        _am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        Box.plugIn(_am);
    }

    /**
     * Reads at the given rate with 1000 Hz and 2000 Hz tones and 1-8-1 framing, and writes at
     * 44100 Hz and 9600 baud. A readRateInHz of 0 is used with FakeAudio's disabled input, and an
     * initTimeoutInMs of 0 is the predefined-settings case.
     */
    static BoxExchangeSettings settings(int readRateInHz, int initTimeoutInMs) {
        BoxExchangeSettings settings = new BoxExchangeSettings();
        settings.setupRead(readRateInHz, 1000f, 2000f, 1, 8, 1);
        settings.setupWrite(44100, 9600, 1, 8, 1);
        settings.setupCommon(BoxExchangeSettings.DetectionType.OK, 0, initTimeoutInMs, new ValueRange(3000f));
        settings.setupReadEx(new ValueRange(100f, 200f, 500f), (short) 1000, InvertionType.Unknown, FilterType.Unknown);
        return settings;
    }

    private IAdaptiveBoxExchange powerOn(BoxExchangeSettings settings) {
        IAdaptiveBoxExchange exchange = BoxExchangeFactory.getBoxExchange(settings);
        // power returns 0 once the box is found, and the status must then be Started.
        assertEquals(0, exchange.power(true, 2000, new AndroidAudioExchange(settings, _am)));
        assertEquals(IAdaptiveBoxExchange.Status.Started, exchange.getStatus());
        return exchange;
    }

    /**
     * Collects up to count characters in at most 30 reads of 16 shorts. Each short holds one
     * received byte, and a read may return 0.
     */
    private static String read(IAdaptiveBoxExchange exchange, int count) {
        StringBuilder text = new StringBuilder();
        short[] buffer = new short[16];
        for (int i = 0; i < 30 && text.length() < count; i++) {
            int n = exchange.read(buffer, 0, buffer.length);
            for (int j = 0; j < n; j++)
                text.append((char) buffer[j]);
        }
        return text.toString();
    }

    @Test
    public void detectsTheBoxAndReadsItsBytes() {
        BoxExchangeSettings settings = settings(8000, 500);
        IAdaptiveBoxExchange exchange = powerOn(settings);
        Box.send("hi");
        // The box's OK reply stays in the stream ahead of the sent bytes, so four characters are
        // expected. Detection has also replaced the Unknown filter and inversion types in
        // settings.
        assertEquals("OKhi", read(exchange, 4));
        assertEquals(FilterType.ThresholdFilter, settings.getReadSettingsEx().getFilterType());
        assertEquals(InvertionType.NotInverted, settings.getReadSettingsEx().getInvertedType());
        exchange.power(false, 0, null);
        assertEquals(IAdaptiveBoxExchange.Status.Stopped, exchange.getStatus());
    }

    @Test
    public void detectsAnInvertedBox() {
        // Inverting the stub's signal must flip the detected type to Inverted.
        Box.setInverted(true);
        BoxExchangeSettings settings = settings(8000, 500);
        IAdaptiveBoxExchange exchange = powerOn(settings);
        assertEquals(InvertionType.Inverted, settings.getReadSettingsEx().getInvertedType());
        exchange.power(false, 0, null);
    }

    @Test
    public void usesPredefinedSettingsWithoutInitTimeout() {
        // With an init timeout of 0, power still starts and OK is the first thing read.
        IAdaptiveBoxExchange exchange = powerOn(settings(8000, 0));
        assertEquals("OK", read(exchange, 2));
        exchange.power(false, 0, null);
    }

    @Test
    public void writesUartLevelsOnChannelOneWhenInputIsDisabled() throws InterruptedException {
        // Input disabled and a read rate of 0 leave output only, so power starts without hearing
        // OK.
        FakeAudio audio = new FakeAudio(1024, true, false);
        IAdaptiveBoxExchange exchange = BoxExchangeFactory.getBoxExchange(settings(0, 500));
        assertEquals(0, exchange.power(true, 100, audio));
        assertEquals(IAdaptiveBoxExchange.Status.Started, exchange.getStatus());
        assertEquals(1, exchange.write(new short[]{0x5A}, 0, 1));
        short[] block = null;
        // Waits up to 50 times 10 ms for a written block whose first channel-1 sample is at the
        // 32217 start-bit level. written is a CopyOnWriteArrayList, so this loop can walk it while
        // the exchange appends.
        for (int i = 0; i < 50 && block == null; i++) {
            Thread.sleep(10);
            for (short[] written : audio.written)
                block = block == null && written[1] == 32217 ? written : block;
        }
        exchange.power(false, 0, null);

        // The first block carries the power tone on channel 0, reaching both full-scale extremes.
        short[] first = audio.written.get(0);
        boolean high = false, low = false;
        for (int i = 0; i < first.length; i += 2) {
            high |= first[i] == Short.MAX_VALUE;
            low |= first[i] == Short.MIN_VALUE;
        }
        assertTrue(high && low);
        // 44100 Hz at 9600 baud gives 5 samples a bit: start 0, 0x5A from its lowest bit, stop 1.
        boolean[] bits = {false, false, true, false, true, true, false, true, false, true};
        for (int bit = 0; bit < bits.length; bit++)
            for (int j = 0; j < 5; j++)
                assertEquals(bits[bit] ? -32218 : 32217, block[(bit * 5 + j) * 2 + 1]);
        // Index 101 is channel 1 of frame 50, the first frame after the ten bits, back at -32218.
        assertEquals(-32218, block[101]);
    }

    @Test
    public void reportsErrorCodes() {
        // A negative minimum buffer size gives -150 with input and -160 with output-only settings;
        // a failed init gives -151 and -161.
        assertEquals(-150, BoxExchangeFactory.getBoxExchange(settings(8000, 500)).power(true, 100, new FakeAudio(-2, true, true)));
        assertEquals(-151, BoxExchangeFactory.getBoxExchange(settings(8000, 500)).power(true, 100, new FakeAudio(1024, false, true)));
        assertEquals(-160, BoxExchangeFactory.getBoxExchange(settings(0, 500)).power(true, 100, new FakeAudio(-2, true, false)));
        assertEquals(-161, BoxExchangeFactory.getBoxExchange(settings(0, 500)).power(true, 100, new FakeAudio(1024, false, false)));
        IAdaptiveBoxExchange exchange = BoxExchangeFactory.getBoxExchange(settings(8000, 500));
        // Silent input never yields OK, so power gives up with -101 and leaves the exchange
        // Stopped.
        assertEquals(-101, exchange.power(true, 700, new FakeAudio(1024, true, true)));
        assertEquals(IAdaptiveBoxExchange.Status.Stopped, exchange.getStatus());
    }

    /** An audio exchange whose input is silent and whose output is kept. */
    static class FakeAudio implements IAudioExchange {
        /**
         * The exchange's audio thread appends while the test thread reads, hence the copy-on-write
         * list. Each entry is a copy because the caller may reuse its buffer.
         */
        final List<short[]> written = new CopyOnWriteArrayList<short[]>();
        private final int _minBufferSize;
        private final boolean _init;
        private final boolean _input;

        FakeAudio(int minBufferSize, boolean init, boolean input) {
            _minBufferSize = minBufferSize;
            _init = init;
            _input = input;
        }

        public boolean isInited(int mode) { return _init; }
        public int getMinBufferSizeInShorts(int mode) { return _minBufferSize; }
        public boolean init(int mode, int bufferSizeInShorts) { return _init; }
        public void start(int mode) { }
        public void stop(int mode) { }
        public boolean isEnabled(int mode) { return mode == OUTPUT || _input; }
        public void log(String data) { }

        /**
         * Returns the full size without touching audioData, so the input is whatever the buffer
         * already held.
         */
        public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
            pause();
            return sizeInShorts;
        }

        public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
            written.add(java.util.Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            pause();
            return sizeInShorts;
        }

        /**
         * The 10 ms sleep paces the exchange's loop the way a blocking device call would, instead
         * of letting it spin.
         */
        private static void pause() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Like a device's blocking call, it just returns.
            }
        }
    }
}
