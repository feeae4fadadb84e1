/*
 * Runs a two-way tone-based UART link over an IAudioExchange. power(true) resets state, picks a
 * detector and starts daemon threads for output, capture and processing, while power(false) stops
 * them. The capture thread queues each audio block; the processing thread feeds blocks to the
 * detector until it reports Detected, then sets Started and passes blocks to the demodulator taken
 * from the detector. The output thread writes detector output while Starting and modulator output
 * once Started. The volatile _status field is the signal every thread loop checks, so each thread
 * ends when its status condition no longer holds.
 */
package com.box.exchange;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class AdaptiveBoxExchange implements IAdaptiveBoxExchange{
	private BoxExchangeSettings _settings;
	/**
	 * Written by power and by the capture and processing threads. The expected sequence is
	 * Stopped, then Starting, then Started, then Stopping, and back to Stopped.
	 */
	private volatile Status _status = Status.Stopped;
	private short [] _samples;
	private short [] _inSamples;
	private volatile IUARTDemodulator _demodulator;
	private volatile IUARTModulator _modulator;
	private Thread _outThread;
	private Thread _inThread;
	private Thread _inProcessingThread;
	private IBoxExchangeDetector _detector;
	private BoxExchangeStatistics _statistics;
	private IAudioExchange _audioExchange;
	
	public AdaptiveBoxExchange(BoxExchangeSettings settings)
	{
		_settings = settings; 	
	}
	
	@Override
	public Status getStatus() {
    	return _status;
	}

	@Override
	public int power(boolean on, int timeoutInMs, IAudioExchange audioExchange) {
		int res = 0;
		if (on)
		{
			// Powering off keeps the audio exchange, so the ending threads still stop it.
			_audioExchange = audioExchange;
			// A second power-on while running first stops the old threads, so they exit before the
			// modulator, demodulator, detector and queue are reset below.
			if (_status == Status.Started || _status == Status.Starting)
			{
				_status = Status.Stopping;
				log("Status.Stopping");
				stop();
				_status = Status.Stopped;
				log("Status.Stopped");
			}
			
			// Clearing the queue keeps blocks captured in an earlier session away from the new
			// detector.
			_modulator = null;
			_demodulator = null;
			_detector = null;
			_queue.clear();
			
			// channel 0 is input, channel 1 is output
			if (!_audioExchange.isEnabled(IAudioExchange.INPUT))
			{
				// Without input there is nothing to detect, so the link counts as started at once.
				// startOut then builds its own modulator because _detector is null.
				_status = Status.Started;
				log("Status.Started");
				if (_audioExchange.isEnabled(IAudioExchange.OUTPUT) )
				{
					res = startOut();
					if (res != 0)
					{
						_status = Status.Error;
						log("Status.Error");
						return res;
					}
				}
			}
			else
			{
				_status = Status.Starting; 
				log("Status.Starting");
				
				// A positive init timeout selects AdaptiveBoxExchangeDetector; zero or less
				// selects PredefinedBoxExchangeDetector.
				if (_settings.getCommonSettings().getInitTimeoutInMs() > 0)
					_detector = new AdaptiveBoxExchangeDetector(_settings);
				else
					_detector = new PredefinedBoxExchangeDetector(_settings);
				
				// The detector must exist before startIn, which sizes the input buffer through it.
				_detector.start();
				res = startIn();
				if (res != 0)
				{
					_detector.stop();
					_status = Status.Error;
					log("Status.Error");
				}
				else
				{
					if (_audioExchange.isEnabled(IAudioExchange.OUTPUT))
					{
						res = startOut();
						if (res != 0)
						{
							_detector.stop();
							_status = Status.Error;
							log("Status.Error");
							return res;
						}
					}
					
					try {
						// Ceiling division turns the timeout into 100 ms polls, for example 250 ms
						// gives (250+99)/100 = 3 polls, waiting up to 300 ms. A timeout of 0 gives
						// no polls, so the result depends only on whether detection has already
						// finished.
						int timeout = (timeoutInMs + 100 - 1)/100;
						for (int i = 0; _status == Status.Starting && i < timeout; i++)
							Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					// Only the processing thread moves Starting to Started, after the detector
					// reports Detected. Any other outcome ends in stop() and INIT_TIMEOUT.
					if (_status == Status.Started)
						res = 0;
					else
					{
						log("exchange init timeout");
						_status = Status.Stopping;
						log("Status.Stopping");
						stop();
						_status = Status.Stopped;
						log("Status.Stopped");
						res = INIT_TIMEOUT;
					}
				}
			}

		}
		else
		{
			_status = Status.Stopping;
			log("Status.Stopping");
			stop();
			_status = Status.Stopped;
			log("Status.Stopped");
		}
		return res;
	}

	@Override
	public int read(short[] samples, int offset, int count) {
		// Before detection succeeds there is no demodulator, so callers get 0 samples rather than
		// an error.
		return ((_status != Status.Started) || (_demodulator == null)) ? 0 : _demodulator.getData(samples, offset, count);
	}

	@Override
	public int write(short[] samples, int offset, int count) {
		return ((_status != Status.Started) || (_modulator == null)) ? 0 :_modulator.writeData(samples, offset, count);
	}

	@Override
	public BoxExchangeStatistics getStatistics() {
		// While the link runs, statistics are live from the demodulator. Otherwise they are the
		// snapshot the processing thread saved when it ended.
		return (_demodulator == null)? _statistics : _demodulator.getStatistics();
	}

	@Override
	public BoxExchangeSettings getSettings() {
		return _settings;
	}

	/**
	 * Callers set _status to Stopping first, because the threads only leave their loops when the
	 * status changes. Each thread gets up to 150 ms to finish before it is interrupted, so this
	 * can block for about 450 ms.
	 */
	private void stop()
	{
		try
		{
			log("stop exchange");
			if (_detector != null)
				_detector.stop();
			try {
				if (_outThread != null)
				{
					// The thread reference is cleared even if this wait is interrupted, so a later
					// stop() does not join it again.
					_outThread.join(150);
					if (_outThread.isAlive())
						_outThread.interrupt();
					_outThread = null;
				}
			} catch (InterruptedException e) {
				_outThread = null;
				e.printStackTrace();
			}
			
			try {
				if (_inThread != null)
				{
					_inThread.join(150);
					if (_inThread.isAlive())
						_inThread.interrupt();
					_inThread = null;
				}
			} catch (InterruptedException e) {
				_inThread = null;
				e.printStackTrace();
			}

			try {
				if (_inProcessingThread != null)
				{
					_inProcessingThread.join(150);
					if (_inProcessingThread.isAlive())
						_inProcessingThread.interrupt();
					_inProcessingThread = null;
				}
			} catch (InterruptedException e) {
				_inProcessingThread = null;
				e.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			log("Exception: " + ex.getMessage());
		}
	}

	private int startOut()
	{
		int res = 0;
		int bufferSize = _audioExchange.getMinBufferSizeInShorts(IAudioExchange.OUTPUT);
		if (bufferSize == IAudioExchange.ERROR_BAD_VALUE)
			res = INVALID_OUT_SETTINGS;
		else
		{
			int samplesCount;
			if (_detector != null)
				samplesCount = _detector.getOuputBufferSizeInShort(bufferSize);
			else
			{
				// The tone period is rounded up to a whole number of sample periods. For example,
				// a 3000 Hz tone at 44100 Hz spans 14.7 samples, which rounds to 15, giving an
				// actual tone of 44100/15 = 2940 Hz.
				double signalPeriodInS = 1.0/_settings.getCommonSettings().getPowerOnFreqOfToneInHz().value();
				double samplePeriodInS = 1.0/_settings.getWriteSettings().getSampleRateInHz();
				double realFreqOfToneInHz = 1.0 / (samplePeriodInS * (int)Math.ceil(signalPeriodInS / samplePeriodInS));

				_modulator = new UARTTableModulator(_settings.getWriteSettings().getSampleRateInHz(), 
						(int)realFreqOfToneInHz, 
						_settings.getWriteSettings().getBaudRate(), 
						_settings.getWriteSettings().getStartBitsCount(), 
						_settings.getWriteSettings().getDataBitsCount(), 
						_settings.getWriteSettings().getStopBitsCount(), 
						_settings.getCommonSettings().getToneTimeInMs());

				// Half a second of samples (rate*2/4), or the minimum buffer if that is larger,
				// rounded up to whole symbols. At 44100 Hz with 160 samples per symbol, 22050
				// becomes 138*160 = 22080.
				int sz = Math.max((_settings.getWriteSettings().getSampleRateInHz() * 2)/4, bufferSize);
				if (sz % _modulator.getSamplesPerSymbol() == 0)
					samplesCount = sz;
				else 
					samplesCount = (sz/_modulator.getSamplesPerSymbol() + 1)*_modulator.getSamplesPerSymbol();
			}
	
			// This buffer is reused on every output write. If the device rejects its size,
			// _samples is cleared and OUT_INIT_ERROR is returned.
			_samples = new short[samplesCount];
			if (!_audioExchange.init(IAudioExchange.OUTPUT, _samples.length) )
			{
				_samples = null;
				res = OUT_INIT_ERROR;
			}
			else 
			{
				_outThread = new Thread(_output);
				_outThread.setDaemon(true);
				_outThread.start();
			}
		}
		return res;
	}
	
	private int startIn()
	{
		int res = 0;
		int bufferSize = _audioExchange.getMinBufferSizeInShorts(IAudioExchange.INPUT);
		if (bufferSize == IAudioExchange.ERROR_BAD_VALUE)
			res = INVALID_IN_SETTINGS;
		else
		{
			// The detector decides the capture block size, so this path needs a non-null
			// _detector.
			_inSamples = new short[_detector.getInputBufferSizeInShort(bufferSize)];
			if (!_audioExchange.init(IAudioExchange.INPUT, _inSamples.length) )
			{
				_inSamples = null;
				res = IN_INIT_ERROR;
			}
			else 
			{
				// Both threads are daemons, so a thread that has not yet stopped does not keep the
				// JVM alive.
				_inProcessingThread = new Thread(_inProcessing);
				_inProcessingThread.setDaemon(true);
				_inProcessingThread.start();

				_inThread = new Thread(_input);
				_inThread.setDaemon(true);
				_inThread.start();
			}
		}
		return res;
	}

	private void log(String val)
	{
		if (_audioExchange != null)
			_audioExchange.log(val);
	}
	
	private Runnable _output = new Runnable(){

	@Override
	public void run() {
		int sz;
		_audioExchange.start(IAudioExchange.OUTPUT);
		//PHASE 1: SIGNAL DETECTION
		log("output thread to detection mode");
		// While Starting, the detector's own output signal is written to the device until the
		// processing thread changes the status.
		while((_status == Status.Starting) && (_detector != null)) {
			sz = _detector.getOutput(_samples, 0, _samples.length);
			if (sz > 0 && _audioExchange != null) {
				_audioExchange.write(_samples, 0, sz);
			}
		}
	
		// Once Started, the modulator chosen by detection, or the fixed one from startOut, fills
		// each buffer.
		log("output thread to working mode");
		//PHASE 2: WORKING
		while((_status == Status.Started) && (_modulator != null)){
			sz = _modulator.fillChannelsData(_samples, 0, _samples.length); 
			if (sz > 0 && _audioExchange != null)
			{
				_audioExchange.write(_samples, 0, sz);
			}
		}
		
		log("output thread ended");
		if (_audioExchange != null)
			_audioExchange.stop(IAudioExchange.OUTPUT);
	}};

	//input pipeline = [input]>>[detection]>>[working]
	private LinkedBlockingQueue<short[]> _queue = new LinkedBlockingQueue<short[]>();
	
	/**
	 * Each read is copied into an array of exactly the size read, because _inSamples is
	 * overwritten by the next read. The queue has no capacity bound, so put normally returns at
	 * once.
	 */
	private Runnable _input = new Runnable() {
	public void run() {
		int res;
		short[] data;
		_audioExchange.start(IAudioExchange.INPUT);

		while((_status == Status.Started || _status == Status.Starting) && _audioExchange != null)
		{
			res = _audioExchange.read(_inSamples, 0, _inSamples.length);
			// An audio read error sets Stopping, which also ends the output and processing loops.
			if (res == IAudioExchange.ERROR_INVALID_OPERATION || res == IAudioExchange.ERROR_BAD_VALUE)
			{
				_status = Status.Stopping;
				log("Status.Stopping");
				break;
			}
			if (res > 0)
			{
				data = new short[res];
				System.arraycopy(_inSamples, 0, data, 0, res);
				try {
					_queue.put(data);
				} catch (InterruptedException e) {
					e.printStackTrace();
					log(String.format("queue put exception %s", e.getMessage()));
					continue;
				}
				log(String.format("queue put %d (%d)", data.length, _queue.size()));
			}
		}
		
		log("input thread ended");
		if (_audioExchange != null)
			_audioExchange.stop(IAudioExchange.INPUT);
	}};
	
	/**
	 * Detection stops feeding blocks as soon as the detector leaves the Detecting state or the
	 * status leaves Starting.
	 */
	private Runnable _inProcessing = new Runnable() {
	public void run() {
		short[] data;
		//PHASE 1: SIGNAL DETECTION
		while((_status == Status.Starting) && 
				(_detector != null) && 
				(_detector.getStatus() == IBoxExchangeDetector.Status.Detecting)) 
		{
			try {
				data = _queue.poll(100,  TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				log(String.format("detection queue poll exception %s", e.getMessage()));
				continue;
			}
				
			if (data == null)
				continue;
			if (_detector != null) {
				_detector.putInput(data, 0, data.length);
				log(String.format("detection queue poll %d (%d)", data.length, _queue.size()));
			}
		}
		
		log(String.format("detection phase ended, queue size=%d status=%s detector=%s", _queue.size(), _status.toString(), _detector != null? _detector.getStatus().toString():"null"));
		// The detector's result is used only if the status is still Starting. After a timeout has
		// set Stopping, the result is discarded and phase 2 is skipped.
		if (_status == Status.Starting)
		{
			if (_detector != null && _detector.getStatus() == IBoxExchangeDetector.Status.Detected) {
				_demodulator = _detector.getDemodulator();
				_modulator = _detector.getModulator();
				_status = Status.Started;
				log("Status.Started");
				log("signal detected!");
			} 
		}	
		
		//PHASE 2: WORKING
		while((_status == Status.Started) && (_demodulator != null)) {
			try {
				data = _queue.poll(100,  TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log(String.format("working queue poll exception %s", e.getMessage()));
				e.printStackTrace();
				continue;
			}
	
			if (data == null)
				continue;
			if (_demodulator != null) {
				_demodulator.processSamplesSync(data, 0, data.length);
				log(String.format("workig queue poll %d (%d)", data.length, _queue.size()));
			}
		}
			
		log("processing thread ended");
		// Stopping the demodulator and saving its statistics here lets getStatistics still report
		// them after the link ends.
		if (_demodulator != null)
		{
			_demodulator.stop();
			_statistics = _demodulator.getStatistics();
		}
	}};
}
