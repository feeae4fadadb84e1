/*
 * Turns audio samples into UART data words by timing each run of negative or non-negative samples,
 * which is one half-period of the received tone, and reading a bit from its length.
 * processSamplesSync optionally filters a buffer, then pushes every sample through the state
 * machine in processSample. Each bit decision goes through processBit into a UARTShiftSync, and
 * every word it completes is queued for getData. start or reset must run before any samples,
 * because only reset creates the shift processor and clears the counters, the queue and the
 * filter.
 */
package com.box.exchange;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SyncUARTDemodulator implements IUARTDemodulator {

	/**
	 * Chooses which edge drives decoding. LOW_MODE syncs on a negative sample and decides a bit
	 * when a non-negative run ends, and HIGH_MODE does the reverse, so each decision covers one
	 * full tone period.
	 */
	public enum Mode {
		LOW_MODE,
		HIGH_MODE
	};
	
    //Sync detection samples count
    private short _oneSamplesMaxCount;
    /**
     * Half a tone period in samples, rounded down by the short cast and never below 1. A measured
     * half-period longer than _zeroSamplesMaxCount is read as a one bit.
     */
    private short _zeroSamplesMaxCount;
    private int _lowPeriodSamplesCounter;
    private int _highPeriodSamplesCounter;

    //Synchronization state
    private int _maxProcessedSamplesCount;
    /**
     * Samples in the current run, or since entering SPS_SYNC. Going past
     * _maxProcessedSamplesCount, which is four one-tone half-periods, counts as loss of sync.
     */
    private int _processedSamplesCount;

    private LinkedBlockingQueue<Short> _resultQueue = new LinkedBlockingQueue<Short>();

    //Sync processor state
    private enum SampleProcessorState {
        SPS_INIT,
        SPS_SYNC,
        SPS_LOW,
        SPS_HIGH
    };
    /**
     * SPS_INIT lasts one sample, SPS_SYNC waits for the first edge of the chosen polarity, and
     * SPS_LOW and SPS_HIGH time runs of negative and non-negative samples.
     */
    private SampleProcessorState _sampleProcessorState = SampleProcessorState.SPS_INIT;

    private long _samplesCounter = 0;
    private long _bytesCounter = 0;
    private long _oneBitsCounter = 0;
    private long _zeroBitsCounter = 0;

    private UARTShiftSync _bitProcessor;

    //Configuration
    private double _freqOfLogicOneToneInHz;
    private double _freqOfLogicZeroToneInHz;
    private int _sampleRateInHz;
    private int _dataBitsCount;
    private int _startBitsCount;
    private int _stopBitsCount;
    private Mode _mode;
    private ISampleFilter _filter;


    //Init
    public SyncUARTDemodulator(double freqOfLogicOneToneInHz, double freqOfLogicZeroToneInHz, int sampleRateInHz, int startBitsCount, 
    		int dataBitsCount, int stopBitsCount, Mode mode, ISampleFilter filter) {
        _freqOfLogicOneToneInHz = freqOfLogicOneToneInHz;
        _freqOfLogicZeroToneInHz = freqOfLogicZeroToneInHz;
        _sampleRateInHz = sampleRateInHz;
        _dataBitsCount = dataBitsCount;
        _startBitsCount = startBitsCount;
        _stopBitsCount = stopBitsCount;
        _mode = mode;
        _filter = filter;

        init();
    }
	
	private void init() {
		// Example: at 44100 Hz a 2205 Hz one tone has a 20-sample period, so _oneSamplesMaxCount
		// is 10, and a 4410 Hz zero tone gives 5. Math.max keeps both at 1 when a period is under
		// two samples.
		double zerosPeriodLength = _sampleRateInHz / _freqOfLogicZeroToneInHz;
        double onesPeriodLength = _sampleRateInHz / _freqOfLogicOneToneInHz;

        //Counters of the sync detector
        _oneSamplesMaxCount = (short) Math.max(Math.ceil(onesPeriodLength) / 2, 1);
        _zeroSamplesMaxCount = (short) Math.max(Math.ceil(zerosPeriodLength) / 2, 1);
    }
	
	@Override
	public void setFilter(ISampleFilter filter) {
		_filter = filter;
	}
	
	@Override
	public void reset() {
		_samplesCounter = 0;
        _bytesCounter = 0;
        _oneBitsCounter = 0;
        _zeroBitsCounter = 0;

        _resultQueue.clear();

        _sampleProcessorState = SampleProcessorState.SPS_INIT;
        // The shift processor is created only here, so processSample must not run before start or
        // reset.
        _bitProcessor = new UARTShiftSync(_startBitsCount, _dataBitsCount, _stopBitsCount);

        _lowPeriodSamplesCounter = 0; 
        _highPeriodSamplesCounter = 0;

        _maxProcessedSamplesCount = 0;
        _processedSamplesCount = 0;
        
        if (_filter != null) {
            _filter.reset();
        }
	}

	@Override
	public void start() {
        reset();
	}

	@Override
	public int processSamples(short[] inData, int offset, int length) {
		return 0;
	}
	
	@Override
	public int processSamplesSync(short[] inData, int offset, int length) {
		// The filter gets the whole range before any sample is read, so any change it makes to
		// inData is what gets decoded.
		if (_filter != null) {
			_filter.processSamples(inData, offset, length);
		}
		
        int last = offset + length;
        for (int count = offset; count < last; count += 1) {
            processSample(inData[count]);
        }
        
        // Always reports the whole range as consumed; decoded words are fetched separately through
        // getData.
        return length;
	}
	
	@Override
	public int getData(short[] outData, int offset, int count) {
		int counter = 0;
        // Waits up to 100 ms for the first word, then keeps taking words while the queue is
        // non-empty and fewer than count are written. Returns 0 if nothing arrives in time, and
        // outData must have room from offset for count values.
        do {
        	Short res = null;
			try {
				res = _resultQueue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            if (res == null) {
                break;
            }
            
            outData[offset + counter] = res;
            
            counter++;
        } while (counter < count && !_resultQueue.isEmpty());

		
		return counter;
	}
	
	@Override
	public void stop() {
	}
	
	@Override
    public BoxExchangeStatistics getStatistics() {
        // Counts since the last reset, where the one-bit count includes the ones fed on init and
        // on loss of sync.
        return new BoxExchangeStatistics(_samplesCounter, _bytesCounter, _oneBitsCounter, _zeroBitsCounter);
    }
	
	private void processSample(short sample) {
		_samplesCounter++;
		
        switch (_sampleProcessorState) {
			case SPS_INIT:
	            // The first sample after reset only moves the machine into SPS_SYNC; its value is
	            // never examined.
	            _sampleProcessorState = SampleProcessorState.SPS_SYNC;
	            //Init sync
	            _maxProcessedSamplesCount = _oneSamplesMaxCount * 4;

	            _highPeriodSamplesCounter = 0;
	            _lowPeriodSamplesCounter = 0;

	            _processedSamplesCount = 0;
	
	            //+++ Reset bit processor
	            processBit(true);
	            break;
	        case SPS_SYNC:
	            // Samples of the other polarity are counted, and after every
	            // _maxProcessedSamplesCount + 1 of them another one bit is fed to the shift
	            // processor, the same value used on loss of sync.
	            if (_mode == Mode.LOW_MODE && sample < 0) {
	                _sampleProcessorState = SampleProcessorState.SPS_LOW;

	                _lowPeriodSamplesCounter = 1;
	                _processedSamplesCount = 1;

	                _highPeriodSamplesCounter = 0;
	            }
	            else if (_mode == Mode.HIGH_MODE && sample >= 0) {
	                _sampleProcessorState = SampleProcessorState.SPS_HIGH;

	                _lowPeriodSamplesCounter = 0;

	                _highPeriodSamplesCounter = 1;
	                _processedSamplesCount = 1;
	            }
	            else {
	                _processedSamplesCount++;

	                //+++ Desynchronization, reset of bit processor
	                if (_processedSamplesCount > _maxProcessedSamplesCount) {
	                    _processedSamplesCount = 0;
	                    processBit(true);
	                }
	            }
	            break;
	        case SPS_LOW:
	            if (sample < 0) {
	                _lowPeriodSamplesCounter++;

	                _processedSamplesCount++;

	                //+++ Desynchronization, reset of bit processor
	                if (_processedSamplesCount > _maxProcessedSamplesCount) {
	                    _processedSamplesCount = 0;
	                    processBit(true);
	                    _sampleProcessorState = SampleProcessorState.SPS_SYNC;
	                }
	            }
	            else if (sample >= 0) {
	                // Проверили низкий, проверяем высокий
	                if (_mode == Mode.HIGH_MODE && _highPeriodSamplesCounter > 0) {
	                    // Unequal half-periods are averaged with integer division. With
	                    // _zeroSamplesMaxCount 5, runs of 9 and 10 give 9, a one, and runs of 5
	                    // and 6 give 5, a zero. Equal runs give the same result through the else
	                    // branch.
	                    if (_lowPeriodSamplesCounter != _highPeriodSamplesCounter) {
	                        processBit((_lowPeriodSamplesCounter + _highPeriodSamplesCounter) / 2 > _zeroSamplesMaxCount);
	                    }
	                    else {
	                        processBit(_highPeriodSamplesCounter > _zeroSamplesMaxCount);
	                    }
	                }

	                // In LOW_MODE no bit is decided when a low run ends; that run is the first
	                // half of the period, which is decided when the following high run ends.
	                _sampleProcessorState = SampleProcessorState.SPS_HIGH;

	                _highPeriodSamplesCounter = 1;
	                _processedSamplesCount = 1;
	            }
	            break;
	        case SPS_HIGH:
	            if (sample >= 0) {
	                _highPeriodSamplesCounter++;

	                _processedSamplesCount++;

	                //+++ Desynchronization, reset of bit processor
	                if (_processedSamplesCount > _maxProcessedSamplesCount) {
	                    _processedSamplesCount = 0;
	                    processBit(true);
	                    _sampleProcessorState = SampleProcessorState.SPS_SYNC;
	                }
	            }
	            else if (sample < 0) {
	                // Проверили высокий, проверяем низкий
	                if (_mode == Mode.LOW_MODE && _lowPeriodSamplesCounter > 0) {
	                    // Mirror of the SPS_LOW case: LOW_MODE decides here from the low run and
	                    // the high run that has just ended.
	                    if (_lowPeriodSamplesCounter != _highPeriodSamplesCounter) {
	                        processBit((_lowPeriodSamplesCounter + _highPeriodSamplesCounter) / 2 > _zeroSamplesMaxCount);
	                    }
	                    else {
	                        processBit(_lowPeriodSamplesCounter > _zeroSamplesMaxCount);
	                    }
	                }

	                _sampleProcessorState = SampleProcessorState.SPS_LOW;

	                _lowPeriodSamplesCounter = 1;
	                _processedSamplesCount = 1;
	            }
	            break;
        }
	}
	
    private void processBit(boolean bit) {
        if (bit) {
            _oneBitsCounter++;
        }
        else {
            _zeroBitsCounter++;
        }

        short data = _bitProcessor.processBit(bit);

        // UARTShiftSync returns -1 until a whole frame is accepted, so only non-negative results
        // are counted and queued as words.
        if (data >= 0) {
            _bytesCounter++;
            
            try {
            	_resultQueue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }
}
