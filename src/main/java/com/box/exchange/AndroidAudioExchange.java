/*
 * Moves 16-bit PCM between the program and Android audio, choosing by the direction argument.
 * Input is a mono microphone AudioRecord at the read sample rate; output is a stereo AudioTrack
 * stream at the write rate. Callers query getMinBufferSizeInShorts, then call init, start, read or
 * write, and stop, which releases the device so init is needed again. Each write first raises the
 * music stream to its maximum volume and, while input is enabled, writes nothing unless a wired
 * headset is reported.
 */
package com.box.exchange;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AndroidAudioExchange implements IAudioExchange {

    private BoxExchangeSettings _settings;

    /**
     * Output stream whose system volume testStreamVolume keeps at its maximum.
     */
    private static final int _streamType = AudioManager.STREAM_MUSIC;
    /**
     * Stays 0 without an AudioManager, and then the volume is never touched.
     */
    private int _maxVolume = 0;

    private AudioRecord _audioIn;
    private AudioTrack _audioOut;

    private AudioManager _manager;

    public AndroidAudioExchange(BoxExchangeSettings settings, AudioManager manager) {
        _settings = settings;
        _manager = manager;
        if (_manager != null)
            _maxVolume = _manager.getStreamMaxVolume(_streamType);
    }

    private int toBytes(int shorts) {
        // Two bytes per 16-bit sample, so 1024 shorts become 2048 bytes.
        return shorts * 16 / 8;
    }

    private int toShorts(int bytes) {
        return bytes / 2;
    }

    // direction: 0 - вход, иначе - выход
    @Override
    public int getMinBufferSizeInShorts(int direction) {
        if (direction == INPUT) {
            int res = AudioRecord.getMinBufferSize(_settings.getReadSettings().getSampleRateInHz(),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Negative results are Android error codes and are returned unchanged rather than
            // halved.
            return (res >= 0) ? toShorts(res) : res;
        }
        else {
            int res = AudioTrack.getMinBufferSize(_settings.getWriteSettings().getSampleRateInHz(),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            return (res >= 0) ? toShorts(res) : res;
        }
    }

    @Override
    public boolean init(int direction, int bufferSizeInShorts) {
        boolean res;
        if (direction == INPUT) {
            _audioIn = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    _settings.getReadSettings().getSampleRateInHz(),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    toBytes(bufferSizeInShorts));
            res = true;
            // A record object that fails to initialize is released at once, leaving _audioIn null
            // for isInited and read.
            if (_audioIn.getState() != AudioRecord.STATE_INITIALIZED) {
                _audioIn.release();
                _audioIn = null;
                res = false;
            }
        }
        else {
            _audioOut = new AudioTrack(
                    _streamType,
                    _settings.getWriteSettings().getSampleRateInHz(),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    toBytes(bufferSizeInShorts),
                    AudioTrack.MODE_STREAM
            );
            res = true;
            // On failure the track is released and left null; on success both channel gains are
            // set to the track's maximum.
            if (_audioOut.getState() != AudioTrack.STATE_INITIALIZED) {
                //error
                _audioOut.release();
                _audioOut = null;
                res = false;
            }
            else
                _audioOut.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        }
        return res;
    }

    @Override
    public boolean isInited(int direction) {
        boolean res;
        if (direction == INPUT) {
            res = (_audioIn != null && _audioIn.getState() == AudioRecord.STATE_INITIALIZED);
        }
        else {
            res = (_audioOut != null && _audioOut.getState() == AudioTrack.STATE_INITIALIZED);
        }
        return res;
    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Returns AudioRecord.read's count, which can be a negative error code, or 0 when nothing
        // is requested or input is not initialized.
        return (sizeInShorts > 0 && _audioIn != null) ? _audioIn.read(audioData, offsetInShorts, sizeInShorts) : 0;
    }

    @Override
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // testStreamVolume runs before the null check, so the volume is raised even for a write
        // that then does nothing.
        return (sizeInShorts > 0 && testStreamVolume() && _audioOut != null) ? _audioOut.write(audioData, offsetInShorts, sizeInShorts) : 0;
    }

    @Override
    public void start(int direction) {
        if (direction == INPUT) {
            if (isInited(direction)) {
                _audioIn.startRecording();
            }
        }
        else {
            if (isInited(direction)) {
                _audioOut.play();
            }
        }
    }

    @Override
    public void stop(int direction) {
        if (direction == INPUT) {
            // Stopping releases the native object, so this direction needs init again before
            // start.
            if (_audioIn != null) {
                _audioIn.stop();
                _audioIn.release();
                _audioIn = null;
            }
        }
        else {
            if (_audioOut != null) {
                _audioOut.stop();
                _audioOut.release();
                _audioOut = null;
            }
        }
    }

    @Override
    public boolean isEnabled(int direction) {
        // Output counts as enabled under the same power-on tone test that makes
        // AdaptiveBoxExchangeDetector build a modulator.
        return direction == INPUT ?
                _settings.getReadSettings().getSampleRateInHz() > 0 :
                _settings.getCommonSettings().getPowerOnFreqOfToneInHz().last() > 1.0f;
    }

    private boolean testStreamVolume() {
        if (_manager != null && _manager.getStreamVolume(_streamType) < _maxVolume)
            _manager.setStreamVolume(_streamType, _maxVolume, 0);

        // While input is enabled, output is allowed only when a wired headset is reported or no
        // AudioManager exists; with input disabled, output is always allowed.
        return (isEnabled(INPUT) ? (_manager == null || _manager.isWiredHeadsetOn()) : true);
    }

    /**
     * Log messages are discarded.
     */
    @Override
    public void log(String text) {
    }
}
