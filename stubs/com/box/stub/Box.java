package com.box.stub;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the audio-jack box, a device that is not rebuilt here. Under Robolectric it hears
 * what the phone plays (through ShadowBoxAudioTrack) and answers on the microphone (through
 * ShadowAudioRecord's source provider). It is silent until it hears the power-on tone on the left
 * channel; then each AudioRecord hears from its start an idle line, "OK", and what the caller has
 * it send. Each bit is one square-wave cycle, low half first, at 1000 Hz for 1 and 2000 Hz for 0;
 * a byte is a 0 start bit, 8 data bits least significant first and a 1 stop bit.
 */
public class Box {
    private static final int AMPLITUDE = 8000;
    private static final float LOGIC_ONE_HZ = 1000f;
    private static final int IDLE_BITS = 20;

    private static final ConcurrentLinkedQueue<Integer> _pending = new ConcurrentLinkedQueue<Integer>();
    private static volatile AudioTrack _toneTrack;
    private static volatile boolean _inverted;
    private static volatile AudioRecord _record;

    /** Plugs the box in: a wired headset for the AudioManager, and the box on the microphone. */
    public static void plugIn(AudioManager am) {
        am.setWiredHeadsetOn(true);
        _pending.clear();
        _toneTrack = null;
        _inverted = false;
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            private Answer _answer;

            @Override
            public synchronized AudioRecordSource get(AudioRecord record) {
                if (record != _record || _answer == null) {
                    _record = record;
                    _answer = new Answer(record.getSampleRate());
                }
                return _answer;
            }
        });
    }

    /** Has the box send a swipe's text, such as "H1:%B…?H2:;…?". */
    public static void send(String text) {
        for (char c : text.toCharArray())
            _pending.add((int) c);
    }

    /** Has the box send packet bytes. */
    public static void send(int... bytes) {
        for (int b : bytes)
            _pending.add(b & 0xff);
    }

    /** The box heard through the other polarity. */
    public static void setInverted(boolean inverted) {
        _inverted = inverted;
    }

    /** The microphone the box answers on now. */
    public static AudioRecord getRecord() {
        return _record;
    }

    /** The output that powered the box last. */
    public static AudioTrack getTrack() {
        return _toneTrack;
    }

    static void hear(AudioTrack track, short[] data, int offset, int size) {
        for (int i = offset; i < offset + size; i += 2) {
            if (data[i] != 0) {
                _toneTrack = track;
                return;
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Like the device's blocking call, it just returns early.
        }
    }

    private static boolean powered() {
        AudioTrack track = _toneTrack;
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private static class Answer implements AudioRecordSource {
        private final int _sampleRateInHz;
        private final ArrayDeque<Short> _samples = new ArrayDeque<Short>();
        private boolean _answered;

        Answer(int sampleRateInHz) {
            _sampleRateInHz = sampleRateInHz;
        }

        /**
         * The blocking flag is ignored here: every read fills all size samples and sleeps for
         * their recording time. A real non-blocking AudioRecord read returns at once with whatever
         * is buffered.
         */
        @Override
        public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
            for (int i = offset; i < offset + size; i++)
                a[i] = nextSample();
            sleep(size * 1000L / _sampleRateInHz);
            return size;
        }

        private short nextSample() {
            if (!powered())
                return 0;
            if (_samples.isEmpty()) {
                if (!_answered) {
                    _answered = true;
                    for (int i = 0; i < IDLE_BITS; i++)
                        addBit(true);
                    addByte('O');
                    addByte('K');
                } else {
                    Integer b = _pending.poll();
                    if (b == null)
                        addBit(true);
                    else
                        addByte(b);
                }
            }
            return _samples.poll();
        }

        private void addByte(int b) {
            addBit(false);
            for (int i = 0; i < 8; i++)
                addBit(((b >> i) & 1) == 1);
            addBit(true);
        }

        private void addBit(boolean one) {
            int n = Math.round(_sampleRateInHz / (one ? LOGIC_ONE_HZ : 2 * LOGIC_ONE_HZ));
            for (int i = 0; i < n; i++)
                _samples.add((short) ((i < n / 2) != _inverted ? -AMPLITUDE : AMPLITUDE));
        }
    }
}
