/*
 * Builds a fixed modulator, demodulator and input filter straight from BoxExchangeSettings.
 * start() runs synchronously: it sets Detecting, creates the tone modulator when
 * getPowerOnFreqOfToneInHz().last() is above 1, creates and starts the demodulator, then lets
 * setupFilter() choose a SimpleAmplifier alone or one chained after an ExponentialMovingAverage,
 * based on the inverted type and filter type. The status ends as Detected when a filter was
 * installed and as Idle otherwise. getModulator and getDemodulator hand out their objects only
 * while the status is Detected.
 */
package com.box.exchange;

public class PredefinedBoxExchangeDetector implements IBoxExchangeDetector {

    private IUARTDemodulator _demodulator;
    private IUARTModulator _modulator;
    private double _realFreqOfToneInHz;
    /**
     * Input buffer length used by getInputBufferSizeInShort; 250 ms is a quarter second of
     * samples.
     */
    private int _inBufferLengthInMs = 250;

    private IBoxExchangeDetector.Status _status = IBoxExchangeDetector.Status.Idle;
    private BoxExchangeSettings _settings;



    public PredefinedBoxExchangeDetector(BoxExchangeSettings settings)
    {
        _settings = settings;
    }

    @Override
    public void start() {
        // A repeated start() first drops back to Idle through stop(); the status is overwritten
        // right after, so stop() has no further effect here.
        if( _status != IBoxExchangeDetector.Status.Idle)
        {
            stop();
        }
        _status = Status.Detecting;

        // setup modulator for IO
        if( _settings.getCommonSettings().getPowerOnFreqOfToneInHz().last() > 1) {
            // calculate max fit size on sample rate
            double signalPeriodInS = 1.0 / _settings.getCommonSettings().getPowerOnFreqOfToneInHz().value();
            double samplePeriodInS = 1.0 / _settings.getWriteSettings().getSampleRateInHz();
            // Rounds the tone period up to a whole number of write samples; e.g. 1000 Hz at 44100
            // Hz gives 44.1 samples, ceil 45, so the real tone is 44100/45 = 980 Hz.
            int samplesPerSignal = (int) Math.ceil(signalPeriodInS / samplePeriodInS);
            _realFreqOfToneInHz = 1.0 / (samplesPerSignal * samplePeriodInS);
            // The modulator gets the rounded tone truncated to int, not the configured frequency.
            _modulator = new UARTTableModulator(_settings.getWriteSettings().getSampleRateInHz(), (int)_realFreqOfToneInHz
                    , _settings.getWriteSettings().getBaudRate()
                    , _settings.getWriteSettings().getStartBitsCount()
                    , _settings.getWriteSettings().getDataBitsCount()
                    , _settings.getWriteSettings().getStopBitsCount()
                    , _settings.getCommonSettings().getToneTimeInMs());
        }
        else
        {
            // With no modulator, getModulator() returns null and getOuputBufferSizeInShort returns
            // 0 even while Detected.
            _modulator = null;
        }
        // setup demodulator for IO
        _demodulator = new SyncUARTDemodulator(
                _settings.getReadSettings().getLogicOneFreqOfToneInHz()
                , _settings.getReadSettings().getLogicZeroFreqOfToneInHz()
                , _settings.getReadSettings().getSampleRateInHz()
                , _settings.getReadSettings().getStartBitsCount()
                , _settings.getReadSettings().getDataBitsCount()
                , _settings.getReadSettings().getStopBitsCount()
                , SyncUARTDemodulator.Mode.LOW_MODE, null);

        // The demodulator is started before its filter exists; setupFilter() resets it once the
        // filter is in place.
        _demodulator.start();
        // check filter type
        if( setupFilter() == false) {
            _status = IBoxExchangeDetector.Status.Idle;
        }
        else {
            _status = IBoxExchangeDetector.Status.Detected;
        }
    }

    /**
     * Maps InvertedType and FilterType to a step code: 1 is a plain amplifier, 2 an inverted one,
     * 3 or 4 the same amplifier after a moving average. E.g. NotInverted with ExponentialFilter
     * gives -1 + 2 + 2 = 3, which is odd, so the amplifier is not inverted; Unknown gives 1, or 3
     * with ExponentialFilter. Returns false, leaving the demodulator's filter untouched, when no
     * cutoff frequency is available.
     */
    private boolean setupFilter()
    {
        boolean result = false;
        short inMinDiff = _settings.getReadSettingsEx().getMinDiff();
        int step = 0;
        int stepDiff = 1;

        switch( _settings.getReadSettingsEx().getInvertedType())
        {
            case Unknown:
                step = 0;
                stepDiff = 1;
                break;
            case Inverted:
                step = 0;
                stepDiff = 2;
                break;
            case NotInverted:
                step = -1;
                stepDiff = 2;
                break;
        }

        if( _settings.getReadSettingsEx().getFilterType() == BoxExchangeSettings.FilterType.ExponentialFilter)
        {
            step += 2;
        }

        // The cutoff range is rewound on every call, so the next() below yields its first value
        // again.
        _settings.getReadSettingsEx().getCutoffFreqInHz().reset();
        step += stepDiff;

        ISampleFilter filter;
        if( step == 1)
        {
            filter = new SimpleAmplifier(inMinDiff, false);
        }
        else if( step == 2)
        {
            filter = new SimpleAmplifier(inMinDiff, true);
        }
        else {
            if (_settings.getReadSettingsEx().getFilterType() == BoxExchangeSettings.FilterType.ThresholdFilter) {
                return result;
            }
            if( _settings.getReadSettingsEx().getCutoffFreqInHz().next() == false)
            {
                return result;
            }
            // The right filter runs first, so samples are smoothed by the moving average and then
            // squared by the amplifier; an even step selects the inverted amplifier.
            filter = new SampleFilterCombinator(
                    new SimpleAmplifier(inMinDiff, (step%2) == 0)
                    , new ExponentialMovingAverage(_settings.getReadSettings().getSampleRateInHz()
                    , _settings.getReadSettingsEx().getCutoffFreqInHz().value()));
        }

        // setup filter
        _demodulator.setFilter(filter);
        // Reset follows setFilter so decoding restarts from its reset state with the new filter.
        _demodulator.reset();

        result = true;
        return result;
    }

    @Override
    public void stop() {
        // Only the status changes; the modulator and demodulator objects stay, but the getters
        // return null until the next successful start().
        _status =  IBoxExchangeDetector.Status.Idle;
    }

    @Override
    public int getOuputBufferSizeInShort(int minBufferSizeInShort) {
        if( _modulator == null) return 0;
        // Asks for at least half a second of output, since rate*2/4 is rate/2, then rounds up to
        // whole symbols; e.g. 44100 Hz gives 22050, and with 40 samples per symbol 22050 % 40 =
        // 10, so the result is 552*40 = 22080.
        int size = Math.max(_settings.getWriteSettings().getSampleRateInHz() * 2 / 4, minBufferSizeInShort);
        // align by period
        if( (size % _modulator.getSamplesPerSymbol()) != 0) {
            size = (size / _modulator.getSamplesPerSymbol() + 1) * _modulator.getSamplesPerSymbol();
        }
        return size;
    }

    @Override
    public int getInputBufferSizeInShort(int minBufferSizeInShort) {
        // Uses a quarter second at the read rate, or the device minimum if that is larger; 44100
        // Hz gives 44100*250/1000 = 11025.
        return Math.max(minBufferSizeInShort, _settings.getReadSettings().getSampleRateInHz() * _inBufferLengthInMs / 1000);
    }

    @Override
    public int putInput(short[] data, int offset, int length) {
        return 0;
    }

    @Override
    public int getOutput(short[] data, int offset, int length) {
        return 0;
    }

    @Override
    public Status getStatus() {
        return _status;
    }

    @Override
    public IUARTModulator getModulator() {
        return  _status == Status.Detected ? _modulator : null;
    }

    @Override
    public IUARTDemodulator getDemodulator() {
        return  _status == Status.Detected ? _demodulator : null;
    }
}
