/*
 * Holds the exchange configuration in four groups: common, read, extended read and write. Each
 * group is replaced whole by its setup method and is null until that method runs. The inner
 * classes are non-static, so their instances belong to this object. ReadSettingsEx alone is
 * mutable: AdaptiveBoxExchangeDetector writes the filter and inversion it finds back into it, and
 * both values steer the next search.
 */
package com.box.exchange;

public class BoxExchangeSettings {
    private CommonSettings _commonSettings;
    private ReadSettings _readSettings;
    private ReadSettingsEx _readSettingsEx;
    private WriteSettings _writeSettings;

    public ReadSettings getReadSettings() {
        return _readSettings;
    }
    public ReadSettingsEx getReadSettingsEx() {
        return _readSettingsEx;
    }
    public WriteSettings getWriteSettings() {
        return _writeSettings;
    }
    public CommonSettings getCommonSettings() {
        return _commonSettings;
    }

    /**
     * Replaces the common group; the tone range decides whether output is produced, and the init
     * timeout sizes the detector's capture buffer.
     */
    public void setupCommon(DetectionType detectionType, int toneTimeInMs, int initTimeoutInMs, ValueRange powerOnFrequenceOfToneInHz) {
        _commonSettings = new CommonSettings(detectionType, toneTimeInMs, initTimeoutInMs, powerOnFrequenceOfToneInHz);
    }
    public void setupRead(int sampleRateInHz, float logicOneFreqOfToneInHz, float logicZeroFreqOfToneInHz,
                          int startBitsCount, int dataBitsCount, int stopBitsCount) {
        _readSettings = new ReadSettings(sampleRateInHz, logicOneFreqOfToneInHz, logicZeroFreqOfToneInHz,
                startBitsCount, dataBitsCount, stopBitsCount);
    }
    /**
     * The detector sweeps the cutoff range with reset and next, and passes minDiff to every
     * SimpleAmplifier it tries.
     */
    public void setupReadEx(ValueRange cutoffFreqInHz, short minDiff, InvertionType invertionType, FilterType filterType) {
        _readSettingsEx = new ReadSettingsEx(cutoffFreqInHz, minDiff, invertionType, filterType);
    }
    /**
     * Write rate and framing feed the UART modulator; the same rate sizes output buffers and
     * rounds the power-on tone.
     */
    public void setupWrite(int sampleRateInHz, int baudRate, int startBitsCount, int dataBitsCount, int stopBitsCount) {
        _writeSettings = new WriteSettings(sampleRateInHz, baudRate, startBitsCount, dataBitsCount, stopBitsCount);
    }

    /**
     * Only OK exists, and BoxExchangeFactory builds an exchange only for it.
     */
    public enum DetectionType {
        OK
    }

    public class CommonSettings {
        private DetectionType _detectionType;
        /**
         * Tone duration handed to the modulator.
         */
        private int _toneTimeInMs;
        /**
         * How long input is captured before detection starts; the buffer size is sample rate ×
         * this / 1000.
         */
        private int _initTimeoutInMs;
        /**
         * A last value above 1 Hz enables output, and value() gives the tone frequency actually
         * used.
         */
        private ValueRange _powerOnFrequenceOfToneInHz;

        public CommonSettings(DetectionType detectionType, int toneTimeInMs, int initTimeoutInMs,
                              ValueRange powerOnFrequenceOfToneInHz) {
            _detectionType = detectionType;
            _initTimeoutInMs = initTimeoutInMs;
            _powerOnFrequenceOfToneInHz = powerOnFrequenceOfToneInHz;
            _toneTimeInMs = toneTimeInMs;
        }

        public DetectionType getDetectionType() {
            return _detectionType;
        }

        public int getInitTimeoutInMs() {
            return _initTimeoutInMs;
        }

        public ValueRange getPowerOnFreqOfToneInHz() {
            return _powerOnFrequenceOfToneInHz;
        }

        public int getToneTimeInMs() {
            return _toneTimeInMs;
        }
    }

    public class ReadSettings {
        private int _sampleRateInHz;
        private float _logicOneFreqOfToneInHz;
        private float _logicZeroFreqOfToneInHz;
        private int _startBitsCount;
        private int _dataBitsCount;
        private int _stopBitsCount;

        public int getSampleRateInHz() {
            return _sampleRateInHz;
        }

        public float getLogicOneFreqOfToneInHz() {
            return _logicOneFreqOfToneInHz;
        }

        public float getLogicZeroFreqOfToneInHz() {
            return _logicZeroFreqOfToneInHz;
        }

        public int getStartBitsCount() {
            return _startBitsCount;
        }

        public int getDataBitsCount() {
            return _dataBitsCount;
        }

        public int getStopBitsCount() {
            return _stopBitsCount;
        }

        public ReadSettings(int sampleRateInHz, float logicOneFreqOfToneInHz, float logicZeroFreqOfToneInHz,
                            int startBitsCount, int dataBitsCount, int stopBitsCount) {
            _sampleRateInHz = sampleRateInHz;
            _logicOneFreqOfToneInHz = logicOneFreqOfToneInHz;
            _logicZeroFreqOfToneInHz = logicZeroFreqOfToneInHz;
            _startBitsCount = startBitsCount;
            _dataBitsCount = dataBitsCount;
            _stopBitsCount = stopBitsCount;
        }
    }

    /**
     * Polarity of the received signal. Unknown makes the detector try both; Inverted restricts it
     * to even attempt steps and NotInverted to odd ones.
     */
    public enum InvertionType {
        Unknown,
        Inverted,
        NotInverted
    }
    /**
     * Unknown lets the detector try the plain and inverted amplifiers before the exponential
     * sweep; ThresholdFilter stops after the amplifiers, and ExponentialFilter skips them.
     */
    public enum FilterType {
        Unknown,
        ThresholdFilter,
        ExponentialFilter,
    }
    public class ReadSettingsEx {
        private ValueRange _cutoffFreqInHz;
        /**
         * Passed unchanged to every SimpleAmplifier the detector builds.
         */
        private short _minDiff;
        private InvertionType _invertionType;
        private FilterType _filterType;

        public ValueRange getCutoffFreqInHz() {
            return _cutoffFreqInHz;
        }

        public short getMinDiff() {
            return _minDiff;
        }

        public InvertionType getInvertedType() {
            return _invertionType;
        }

        public FilterType getFilterType() {
            return _filterType;
        }

        public ReadSettingsEx(ValueRange cutoffFreqInHz, short minDiff, InvertionType invertionType, FilterType filterType) {
            _cutoffFreqInHz = cutoffFreqInHz;
            _minDiff = minDiff;
            _invertionType = invertionType;
            _filterType = filterType;
        }
        /**
         * Set by the detector on success, replacing the value given at setup.
         */
        public void setFilterType(FilterType filterType) {
            _filterType = filterType;
        }
        public void setInvertionType(InvertionType invertionType) {
            _invertionType = invertionType;
        }
    }

    public class WriteSettings {
        private int _sampleRateInHz;
        /**
         * Symbol rate given to the modulator.
         */
        private int _baudRate;
        private int _startBitsCount;
        private int _dataBitsCount;
        private int _stopBitsCount;

        public int getSampleRateInHz() {
            return _sampleRateInHz;
        }

        public int getBaudRate() {
            return _baudRate;
        }

        public int getStartBitsCount() {
            return _startBitsCount;
        }

        public int getDataBitsCount() {
            return _dataBitsCount;
        }

        public int getStopBitsCount() {
            return _stopBitsCount;
        }

        public WriteSettings(int sampleRateInHz, int baudRate, int startBitsCount, int dataBitsCount, int stopBitsCount) {
            _sampleRateInHz = sampleRateInHz;
            _baudRate = baudRate;
            _startBitsCount = startBitsCount;
            _dataBitsCount = dataBitsCount;
            _stopBitsCount = stopBitsCount;
        }
    }
}
