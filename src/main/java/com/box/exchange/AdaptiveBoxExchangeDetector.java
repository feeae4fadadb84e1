/*
 * Searches the first stretch of recorded audio for a receive filter under which the demodulator
 * decodes the characters 'O' then 'K'; when a power-on tone is configured, it also produces output
 * through a UART modulator. start() sizes a capture buffer from the init timeout and builds the
 * modulator and demodulator. putInput fills that buffer and, once it is full, runs the filter
 * search synchronously on the caller's thread while holding the _queue lock. On success the search
 * writes the winning filter and inversion into the shared ReadSettingsEx and sets Status.Detected.
 * getDemodulator then replays the captured and queued audio into the demodulator in arrival order
 * and returns it.
 */
package com.box.exchange;

import com.box.exchange.BoxExchangeSettings.FilterType;
import com.box.exchange.BoxExchangeSettings.InvertionType;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AdaptiveBoxExchangeDetector implements IBoxExchangeDetector {
    private BoxExchangeSettings _settings;
    /**
     * Input buffer length suggested to the caller; at 44100 Hz, getInputBufferSizeInShort turns
     * 250 ms into 11025 shorts.
     */
    private int _inBufferLengthInMs = 250;
    private Status _status = Status.Idle;
    private IUARTModulator _modulator;

    /**
     * Tone frequency after its period is rounded to a whole number of output samples; it is set
     * only when a modulator is built.
     */
    private double _realFreqOfToneInHz;

    private IUARTDemodulator _demodulator;

    private short[] _captureBuffer; //Начальные данные на время инициализации сохраняем во внутренний буфер
    private int _captureBufferPosition = 0;
    /**
     * Holds, in order, the input that arrives after the capture buffer is full. It is also the
     * monitor that serializes putInput, the detection run inside it, and getDemodulator.
     */
    private ConcurrentLinkedQueue<short[]> _queue = new ConcurrentLinkedQueue<short[]>();

    public AdaptiveBoxExchangeDetector(BoxExchangeSettings settings) {
        _settings = settings;
    }

    @Override
    public void start() {
        // Restarting from any non-idle state first goes through stop(), which only resets the
        // status.
        if (_status != Status.Idle)
            stop();

        _status = Status.Detecting;

        //Выделяем буфер на время инициализации
        _captureBuffer = new short[_settings.getReadSettings().getSampleRateInHz() * _settings.getCommonSettings().getInitTimeoutInMs() / 1000];
        // The capture buffer holds initTimeoutInMs of input at the read rate, for example 44100 Hz
        // × 2000 ms / 1000 = 88200 samples. Every detection attempt runs on this audio alone.
        _captureBufferPosition = 0;

        // A modulator exists only when the power-on tone's last value exceeds 1 Hz; otherwise both
        // output sizing and getOutput yield 0.
        if (_settings.getCommonSettings().getPowerOnFreqOfToneInHz().last() > 1.0f) {
            double signalPeriodInS = 1.0 / _settings.getCommonSettings().getPowerOnFreqOfToneInHz().value();
            double samplePeriodInS = 1.0 / _settings.getWriteSettings().getSampleRateInHz();

            // The period is rounded up to whole samples: 1000 Hz at 44100 Hz gives ceil(44.1) = 45
            // samples, so the tone played is 44100 / 45 = 980 Hz, which is passed to the modulator
            // truncated to int.
            int samplesPerSignalPeriod = (int)Math.ceil(signalPeriodInS / samplePeriodInS);
            //Переведем период сигнала в частоту с учетом округления до целого числа семплов
            _realFreqOfToneInHz = 1.0 / (samplesPerSignalPeriod * samplePeriodInS);
            _modulator = new UARTTableModulator(_settings.getWriteSettings().getSampleRateInHz(),
                    (int)_realFreqOfToneInHz, _settings.getWriteSettings().getBaudRate(), _settings.getWriteSettings().getStartBitsCount(),
                    _settings.getWriteSettings().getDataBitsCount(), _settings.getWriteSettings().getStopBitsCount(),
                    _settings.getCommonSettings().getToneTimeInMs());
        }
        else {
            _modulator = null;
        }

        // Built with no filter; the detection run installs one per attempt through setFilter.
        _demodulator = new SyncUARTDemodulator(_settings.getReadSettings().getLogicOneFreqOfToneInHz(),
                _settings.getReadSettings().getLogicZeroFreqOfToneInHz(), _settings.getReadSettings().getSampleRateInHz(),
                _settings.getReadSettings().getStartBitsCount(),
                _settings.getReadSettings().getDataBitsCount(), _settings.getReadSettings().getStopBitsCount(),
                SyncUARTDemodulator.Mode.LOW_MODE, null
        );
        _demodulator.start();
    }

    @Override
    public void stop() {
        _status = Status.Idle;
    }

    @Override
    public int getOuputBufferSizeInShort(int minBufferSizeInShort) {
        int outBufferSizeInShort;
        if (_modulator == null)
            outBufferSizeInShort = 0;
        else {
            // At least half the write sample rate in shorts (22050 at 44100 Hz), or the caller's
            // minimum if that is larger.
            outBufferSizeInShort = Math.max(_settings.getWriteSettings().getSampleRateInHz() * 2 / 4, minBufferSizeInShort);
            if (outBufferSizeInShort % _modulator.getSamplesPerSymbol() != 0) {
                // Rounds up to a whole number of symbols: 22050 with 40 samples per symbol becomes
                // (551 + 1) × 40 = 22080.
                outBufferSizeInShort = (outBufferSizeInShort / _modulator.getSamplesPerSymbol() + 1) * _modulator.getSamplesPerSymbol();
            }
        }
        return outBufferSizeInShort;
    }

    @Override
    public int getInputBufferSizeInShort(int minBufferSizeInShort) {
        return Math.max(minBufferSizeInShort, _settings.getReadSettings().getSampleRateInHz() * _inBufferLengthInMs / 1000);
    }

    @Override
    public int putInput(short[] data, int offset, int length) {
        // Outside detection nothing is consumed, and the 0 tells the caller so.
        if (_status != Status.Detecting) {
            return 0;
        }

        synchronized (_queue) {
            if (_captureBufferPosition < _captureBuffer.length) {
                // Only the part that still fits goes into the capture buffer; the rest of this
                // call is queued below, after detection has run.
                int toCopy = Math.min(length, _captureBuffer.length - _captureBufferPosition);
                System.arraycopy(data, offset, _captureBuffer, _captureBufferPosition, toCopy);
                _captureBufferPosition += toCopy;
                if (_captureBufferPosition >= _captureBuffer.length) {
                    // Blocks this caller until the search ends with Detected or Idle, so later
                    // calls return 0 and queue nothing.
                    startDetectionSync();
                    if (length - toCopy > 0) {
                        short[] buffer = new short[length - toCopy];
                        System.arraycopy(data, offset + toCopy, buffer, 0, buffer.length);
                        _queue.add(buffer);
                    }
                }
            } else {
                // Copied so that the caller's array can be reused before getDemodulator drains the
                // queue.
                short[] buffer = new short[length];
                System.arraycopy(data, offset, buffer, 0, buffer.length);
                _queue.add(buffer);
            }
        }
        // Every sample offered during detection counts as consumed.
        return length;
    }

    @Override
    public int getOutput(short[] data, int offset, int length) {
        return (_modulator != null) ? _modulator.fillChannelsData(data, offset, length) : 0;
    }

    @Override
    public Status getStatus() {
        return _status;
    }

    @Override
    public IUARTModulator getModulator() {
        // Hidden until detection succeeds, even though start() may already have built it.
        return (_status == Status.Detected) ? _modulator : null;
    }

    @Override
    public IUARTDemodulator getDemodulator() {
        IUARTDemodulator res = null;
        if (_status == Status.Detected) {
            synchronized(_queue) {
                // The capture is replayed once and then dropped, so later calls feed only newly
                // queued buffers.
                if (_captureBuffer != null) {
                    _demodulator.processSamplesSync(_captureBuffer, 0, _captureBuffer.length);
                    _captureBuffer = null;
                }
                while (!_queue.isEmpty()) {
                    short[] buffer = _queue.poll();
                    _demodulator.processSamplesSync(buffer, 0, buffer.length);
                }
            }
            res = _demodulator;
        }
        return res;
    }

    private void startDetectionSync() {
        _inProcessing.run();
    }

    private Runnable _inProcessing = new Runnable() {
        @Override
        public void run() {
            short inMinDiff = _settings.getReadSettingsEx().getMinDiff();
            // step numbers the attempts. Step 1 is the plain amplifier and step 2 the inverted
            // one; each step above 2 adds an exponential filter, inverted on even steps. The start
            // value and stride limit the search: NotInverted tries 1, 3, 5 and Inverted tries 2,
            // 4, 6.
            int step = 0, stepDiff = 1;
            switch (_settings.getReadSettingsEx().getInvertedType())
            {
                case Unknown:
                    step = 0; stepDiff = 1;
                    break;
                case Inverted:
                    step = 0; stepDiff = 2;
                    break;
                case NotInverted:
                    step = -1; stepDiff = 2;
                    break;
            }
            // When the exponential filter is already known, the two amplifier-only steps are
            // skipped; Unknown inversion then starts at step 3.
            if (_settings.getReadSettingsEx().getFilterType() == FilterType.ExponentialFilter)
                step += 2;

            short[] samplesForFilter = new short[_captureBuffer.length];
            short[] data = new short[100];

            // Reset before the sweep. Each step above 2 calls next() once, so with stride 1
            // consecutive steps use different cutoffs while the inversion alternates.
            _settings.getReadSettingsEx().getCutoffFreqInHz().reset();
            while (_status == Status.Detecting)
            {
                step += stepDiff;
                ISampleFilter filter;
                if (step == 1)
                    filter = new SimpleAmplifier(inMinDiff, false);
                else if (step == 2)
                    filter = new SimpleAmplifier(inMinDiff, true);
                else {
                    // A threshold-only search gives up after its one or two amplifier steps.
                    if (_settings.getReadSettingsEx().getFilterType() == FilterType.ThresholdFilter) {
                        //escape
                        _status = Status.Idle;
                        return;
                    }
                    else {
                        // Running out of the cutoff range ends detection unsuccessfully.
                        if (!_settings.getReadSettingsEx().getCutoffFreqInHz().next()) {
                            //escape
                            _status = Status.Idle;
                            return;
                        }
                        filter = new SampleFilterCombinator(
                                new SimpleAmplifier(inMinDiff, step % 2 == 0),
                                new ExponentialMovingAverage(_settings.getReadSettings().getSampleRateInHz(),
                                        _settings.getReadSettingsEx().getCutoffFreqInHz().value()));
                    }
                }

                //Наклепаем результат фильтра
                System.arraycopy(_captureBuffer, 0, samplesForFilter, 0, samplesForFilter.length);
                // Each attempt decodes a fresh copy of the raw capture from a reset demodulator,
                // because a filter such as ExponentialMovingAverage can overwrite its array. The
                // original stays intact for later attempts and for the replay in getDemodulator.
                _demodulator.setFilter(filter);
                _demodulator.reset();
                _demodulator.processSamplesSync(samplesForFilter, 0, samplesForFilter.length);

                // Up to 100 decoded values are checked for the pair.
                int res = _demodulator.getData(data, 0, data.length);
                if (res > 0) {
                    //Поиск OK в принятых данных
                    for (int i = 0; i < res - 1; i++) {
                        if (data[i] == 'O' && data[i+1] == 'K') {
                            // The learned choices are written into the shared settings so the next
                            // start() narrows its search to them; Threshold with Inverted, for
                            // example, tries only step 2.
                            _settings.getReadSettingsEx().setFilterType(step <= 2 ? FilterType.ThresholdFilter : FilterType.ExponentialFilter);
                            _settings.getReadSettingsEx().setInvertionType(step % 2 == 0 ? InvertionType.Inverted : InvertionType.NotInverted);
                            // Reinstalled and reset so the replay in getDemodulator decodes with
                            // the winning filter from a clean state.
                            _demodulator.setFilter(filter);
                            _demodulator.reset();
                            _status = Status.Detected;
                            return;
                        }
                    }
                }
            }
        }
    };
}
