/*
 * Builds an interleaved two-channel stream that carries UART frames on the second channel as two
 * fixed levels, with a square-wave carrier on the first. init precomputes one frame for every data
 * value and every carrier phase, so fillChannelsData only copies rows. It drains the symbols given
 * to writeData, then pads with a sync tone for the first _toneSamples values and with idle frames
 * after that. _phase carries over between frames so the carrier stays continuous from one copy to
 * the next.
 */
package com.box.exchange;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UARTTableModulator implements IUARTModulator {

	//Amplitude of carrier
	private final short _carrierAmplitude = 500;
	/**
	 * Channel-1 levels: a logic one is the negative level and a logic zero the positive one, and
	 * both stop bits and idle frames use _logicOne.
	 */
	private final short _logicOne = -32218;
	private final short _logicZero = 32217;

	//Channels conut
	private final int _channelsCount = 2;

	//Data table
	private short[][][] _table;
	/**
	 * Indexed by phase like _table: _emptyData is an idle frame held at _logicOne, and _zeroData
	 * has channel 1 at 0.
	 */
	private short[][] _emptyData;
	private short[][] _zeroData;

	private double _freqOfToneInHz;
	private int _sampleRateInHz;
	private int _baudRate;
	private int _dataBitsCount;
	private int _startBitsCount;
	private int _stopBitsCount;
	private int _fullSamplesPerSymbol;
	private int _fullSamplesPerPeriod;
	
	/**
	 * Carrier offset in samples, kept in 0 to _fullSamplesPerPeriod - 1 by updatePhase and used as
	 * the phase index into every table.
	 */
	private int _phase;

    //Data queue
    private ConcurrentLinkedQueue<Short> _queue = new ConcurrentLinkedQueue<Short>();
    
    //Sync tone time
	private int _toneTimeInMs;
    private int _toneSamples;
    private short[][] _toneData;
    private int _currentToneSample;
    
    //Real tone frequency
    private double _realFreqOfToneInHz;

    public UARTTableModulator(int sampleRateInHz, int freqOfToneInHz, int baudRate, int startBitsCount, int dataBitsCount, int stopBitsCount, int toneTimeInMs) {
        _phase = 0;

        _sampleRateInHz = sampleRateInHz;
        _freqOfToneInHz = freqOfToneInHz;

        _baudRate = baudRate;
        _dataBitsCount = dataBitsCount;
        _startBitsCount = startBitsCount;
        _stopBitsCount = stopBitsCount;
        
        _toneTimeInMs = toneTimeInMs;

        init();
        
        _currentToneSample = 0;
        
        // Counted in interleaved values like the rows. For example, 100 ms at 44100 Hz over 2
        // channels gives 8820. _currentToneSample is never reset, so the tone plays only once per
        // instance.
        _toneSamples = _toneTimeInMs > 0 ? _toneTimeInMs * _sampleRateInHz * _channelsCount / 1000 : 0;
    }
	
	//Generate uniform signal (tone)
	private short[] generateSinSignal(double realFreqOfToneInHz, int samplesCount) {
		short[] samples = new short[samplesCount];

	    double increment = 2 * Math.PI * _freqOfToneInHz / _sampleRateInHz;

	    for (int i = 0; i < samples.length; i += 1) {
	        // Square wave: each sample is the full positive or negative value, taken from the sign
	        // of the sine.
	        samples[i] = Math.sin(i * increment) >= 0.0 ? Short.MAX_VALUE : Short.MIN_VALUE;
	    }
	    
	    return samples;
	}
	
	private int[] getSamplesPerBits(int samplesPerSymbol) {
		int fullBitsCount = _startBitsCount + _dataBitsCount + _stopBitsCount;
		int minSamplesPerBit = (int) Math.floor((double) samplesPerSymbol / (double)fullBitsCount);
		
		int samplesPerBits[] = new int[fullBitsCount];
		
		//Добавляем к соседним битам по семпли, попавшие от округления
		int additionalSamples = samplesPerSymbol % fullBitsCount;
		
		// The remainder adds one extra sample per bit from the first bit on. For example, 372
		// samples over 10 bits gives two bits of 38 and eight bits of 37. init always passes a
		// multiple of the bit count, so there every bit gets the same length.
		for (int i = 0; i < samplesPerBits.length; i += 1) {
			if (additionalSamples > 0) {
				samplesPerBits[i] = minSamplesPerBit + 1;
				additionalSamples -= 1;
			}
			else {
				samplesPerBits[i] = minSamplesPerBit;
			}
		}
		
		return samplesPerBits;
	}
	
	private short[] generateUARTSignal(int data, int samplesPerSymbol, int samplesPerBits[]) {
		short[] samples = new short[samplesPerSymbol];
		int position = 0;
		int bitNumber = 0;
		
		//Стартовые биты, нулевой уровень
		for (int i = 0; i < _startBitsCount; i += 1) {
			// Bits go in order: start bits, then data bits least significant first, then stop
			// bits. The position check keeps every write inside one frame.
			for (int j = 0; j < samplesPerBits[bitNumber] && position < samplesPerSymbol; j += 1, position += 1) {
				samples[position] = _logicZero;
			}
			//Переход к следующему биту
			bitNumber += 1;
		}
		
		short mask = 1;
		//Биты данных
		for (int i = 0; i < _dataBitsCount; i += 1) {
			for (int j = 0; j < samplesPerBits[bitNumber] && position < samplesPerSymbol; j += 1, position += 1) {
				samples[position] = (data & mask) == mask ? _logicOne : _logicZero;
			}
			//Переход к следующему биту
			bitNumber += 1;

			mask <<= 1;
		}
	
		//Стоповые биты, единичный уровень
		for (int i = 0; i < _stopBitsCount; i += 1) {
			for (int j = 0; j < samplesPerBits[bitNumber] && position < samplesPerSymbol; j += 1, position += 1) {
				samples[position] = _logicOne;
			}
			//Переход к следующему биту
			bitNumber += 1;
		}

	    return samples;
	}
	
	private void init() {
		//Full samples per one period count
		double signalPeriodInS = 1 / _freqOfToneInHz;
		double samplePeriodInS = 1 / (double) _sampleRateInHz;

		// Rounded up, so the real carrier frequency is at or below the requested one; 1000 Hz at
		// 44100 Hz gives 45 samples, about 980 Hz.
		_fullSamplesPerPeriod = (int) Math.ceil(signalPeriodInS / samplePeriodInS);

		//Full samples per one symbol count
		int fullBitsCount = _startBitsCount + _dataBitsCount + _stopBitsCount;
		
		// The rate is divided by frames per second, rounded up, then rounded up to a multiple of
		// the bit count. For example, 44100 Hz, 1200 baud and 10 bits give 367.5, then 368, then
		// 370, which is 37 per bit.
		_fullSamplesPerSymbol = (int) Math.ceil((double) _sampleRateInHz / ((double) _baudRate / (double) fullBitsCount));

		//Делаем кол-во отсчетов кратное fullBitsCount
		int div = _fullSamplesPerSymbol % fullBitsCount;
		if (div != 0) {
			_fullSamplesPerSymbol += (fullBitsCount - div);
		}
		
		// The table holds data variants × period × 2 × frame values; with 8 data bits and the
		// numbers above that is 256 × 45 × 740, about 8.5 million shorts.
		int dataVariants = (int) Math.pow(2, _dataBitsCount);

		//Data table
		_table = new short[dataVariants][_fullSamplesPerPeriod][_fullSamplesPerSymbol * _channelsCount];
		
		//*** Fill table ***
		_realFreqOfToneInHz = 1 / (_fullSamplesPerPeriod * samplePeriodInS);
		
		short[] base = generateSinSignal(_realFreqOfToneInHz, _fullSamplesPerPeriod);
		
		int[] samplesPerBits = getSamplesPerBits(_fullSamplesPerSymbol);
		
		//For all data variants
		for (int i = 0; i < dataVariants; i += 1) {
			//Generate data
			short[] data = generateUARTSignal(i, _fullSamplesPerSymbol, samplesPerBits);
			
			for (int phase = 0; phase < _fullSamplesPerPeriod; phase += 1) {

				for (int j = 0; j < _fullSamplesPerSymbol; j += 1) {
					// When a tone time is set, channel 0 of data, idle and zero frames stays
					// silent, and the carrier appears only in _toneData.
					_table[i][phase][j * _channelsCount] = _toneTimeInMs > 0 ? 0 : base[(phase + j) % base.length];//Main channel
					_table[i][phase][j * _channelsCount + 1] = data[j % data.length]; //Additional channel
				}
			}
		}

        //Empty data
        _emptyData = new short[_fullSamplesPerPeriod][_fullSamplesPerSymbol * _channelsCount];
       
        //Tone data
        _toneData = new short[_fullSamplesPerPeriod][_fullSamplesPerSymbol * _channelsCount];
        
        for (int phase = 0; phase < _fullSamplesPerPeriod; phase += 1) {
        	for (int j = 0; j < _fullSamplesPerSymbol; j += 1) {
				_emptyData[phase][j * _channelsCount] = _toneTimeInMs > 0 ? 0 : base[(phase + j) % base.length];//Main channel
	        	_emptyData[phase][j * _channelsCount + 1] = _logicOne; //Additional channel
    			
				_toneData[phase][j * _channelsCount] = base[(phase + j) % base.length];//Main channel
	        	_toneData[phase][j * _channelsCount + 1] = _logicOne; //Additional channel
        	}
        }

        //Zero data
        _zeroData = new short[_fullSamplesPerPeriod][_fullSamplesPerSymbol * _channelsCount];
        for (int phase = 0; phase < _fullSamplesPerPeriod; phase += 1) {
        	for (int j = 0; j < _fullSamplesPerSymbol; j += 1) {
        		_zeroData[phase][j * _channelsCount] = _toneTimeInMs > 0 ? 0 : base[(phase + j) % base.length];//Main channel
        		_zeroData[phase][j * _channelsCount +1] = 0;
        	}
        }
	}
	
	private void updatePhase(int offset) {
		// offset is in samples per channel, so a 370-sample frame with a 45-sample period moves
		// the phase by 10.
		_phase = (_phase + offset) % _fullSamplesPerPeriod;
	}
	
	//**** IUARTModulator interface ****
	
	@Override
	public int writeData(short[] data, int offset, int length) {
		// Holding the lock keeps a written batch whole relative to fillChannelsData, which drains
		// the queue under the same lock.
		synchronized (_queue) {
			for (int i = 0; i < length; i += 1) {
				_queue.add(data[i + offset]);
			}

			return length;
		}
	}

	@Override
	public int getSamplesPerSymbol() {
		return _fullSamplesPerSymbol * _channelsCount;
	}

	@Override
	public int fillChannelsData(short[] data, int dataOffset, int dataCount) {
		int position = dataOffset;
		
		//Выровнить кол-во отсчетов на кол-во отсчетов/слово
		if (dataCount % getSamplesPerSymbol() != 0) {
			// Rounded down to whole frames, so a request for 1000 with 740 values per frame writes
			// 740, and a request below one frame writes nothing and returns 0.
			dataCount -= dataCount % getSamplesPerSymbol();
		}
		
		synchronized (_queue) {
			//В начале отдаем данные из очереди
			while (position < dataCount + dataOffset && !_queue.isEmpty()) {
				short symbol = _queue.poll();

				short[] samples;

				// Values from 0 to 2^dataBits - 1 are sent as frames, -1 as the zero frame, and
				// any other value as an idle frame.
				if (symbol >= 0 && symbol < _table.length) {
					samples = _table[symbol][_phase];
				}
				else if (symbol == -1) {
					samples = _zeroData[_phase];
				}
				else {
					samples = _emptyData[_phase];
				}
					
				System.arraycopy(samples, 0, data, position, samples.length);

				position += samples.length;
				
				updatePhase(samples.length / _channelsCount);
			}
		}
		
		//По окончании отдаем пустые семпли
		while (position < dataCount + dataOffset) {
			short[] samples;
			// The tone is counted in whole frames, so it can run past _toneSamples by up to one
			// frame.
			if (_toneTimeInMs > 0 && _currentToneSample < _toneSamples) {
				//Tone
				samples = _toneData[_phase];
				_currentToneSample += samples.length;
			}
			else {
				//Silence
				samples = _emptyData[_phase];
			}
			
			System.arraycopy(samples, 0, data, position, samples.length);

			position += samples.length;
			
			updatePhase(samples.length / _channelsCount);
		}
		
		return dataCount;
	}
}
