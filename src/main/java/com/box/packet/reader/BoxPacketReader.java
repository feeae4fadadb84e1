/*
 * Turns audio read through a box exchange into a queue of parsed packets. open powers the exchange
 * on, trying each power-on tone of the settings' range in turn, then starts a daemon worker that
 * reads samples, feeds them to a PacketStreamParser and appends finished packets to a shared
 * blocking queue. readPackets drains that queue on the caller's thread. close changes the volatile
 * status so the worker stops, then powers the exchange off and keeps its last statistics.
 */
package com.box.packet.reader;

import android.media.AudioManager;

import com.box.exchange.AndroidAudioExchange;
import com.box.exchange.BoxExchangeFactory;
import com.box.exchange.BoxExchangeSettings;
import com.box.exchange.BoxExchangeStatistics;
import com.box.exchange.IAdaptiveBoxExchange;
import com.box.exchange.IAudioExchange;
import com.box.exchange.ValueRange;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class BoxPacketReader implements IBoxPacketReader
{
    /**
     * Longest time in ms a frame may take to arrive; given both to the exchange settings and to
     * the parser.
     */
    private final static int _maxPacketTimeoutInMs = 1000;

    private BoxExchangeSettings _settings;
    private AudioManager _manager;
    private IAudioExchange _audioExchange;
    private IAdaptiveBoxExchange _exchange;
    private BoxExchangeStatistics _statistics;
    /**
     * Volatile since the worker polls it to decide when to stop, while open and close set it from
     * another thread.
     */
    private volatile Status _status = Status.Stopped;
    private Thread _resultThread;
    private LinkedBlockingQueue<PacketData> _packets = new LinkedBlockingQueue<PacketData>();
    private PacketStreamParser _parser;
    /**
     * When false, Data frames with a wrong LRC are still delivered, marked LRC_ERROR.
     */
    private boolean _checkLRC = true;


    /**
     * Default settings, used unless setup replaces them before open: 44100 Hz input, a 1000 Hz
     * logic-one tone with a second tone at 2000 Hz, 9600 baud output, and a power-on tone range
     * built from 3000, 3500 and 4000.
     */
    public BoxPacketReader()
    {
        final int inSampleRateInHz = 44100;
        final int outBaudRate = 9600;
        final float powerOnFreqOfToneInHz = 3000.f;
        final float logicOneFreqOfToneInHz = 1000.f;

        _settings = new BoxExchangeSettings();
        _settings.setupRead(inSampleRateInHz, logicOneFreqOfToneInHz, logicOneFreqOfToneInHz * 2,
                1, 8, 1);
        _settings.setupWrite(44100, outBaudRate, 1, 8, 1);
        _settings.setupCommon(BoxExchangeSettings.DetectionType.OK, 0,
                _maxPacketTimeoutInMs,
                new ValueRange(powerOnFreqOfToneInHz, powerOnFreqOfToneInHz + 500.f, powerOnFreqOfToneInHz + 1000.f));
        _settings.setupReadEx(new ValueRange(logicOneFreqOfToneInHz / 10, logicOneFreqOfToneInHz / 5, logicOneFreqOfToneInHz / 2),
                (short) 1000, BoxExchangeSettings.InvertionType.Unknown, BoxExchangeSettings.FilterType.Unknown);
    }

    @Override
    public void setAudioExchange(IAudioExchange audioExchange)
    {
        _audioExchange = audioExchange;
    }

    @Override
    public void setAudioManager(AudioManager manager)
    {
        _manager = manager;
    }

    @Override
    public void setup(BoxExchangeSettings settings, boolean checkLRC)
    {
        _settings = settings;
        _checkLRC = checkLRC;
    }

    /**
     * Returns 0 on success, -1 when the factory gives no exchange, -2 when the power-on range
     * gives no tone to try, or else the last power call's code. Any open session is closed first.
     */
    @Override
    public int open(int powerOnTimeout)
    {
        int rc;
        close();

        // Per-try timeout: the caller's budget split over the tones to try, but never below the
        // init timeout plus 500 ms; e.g. 6000 ms over 3 tones with a 1000 ms init timeout gives
        // max(2000, 1500) = 2000.
        int timeout = Math.max(powerOnTimeout / _settings.getCommonSettings().getPowerOnFreqOfToneInHz().count(),
                _settings.getCommonSettings().getInitTimeoutInMs() + 500);
        rc = -2;
        _settings.getCommonSettings().getPowerOnFreqOfToneInHz().reset();
        while (_settings.getCommonSettings().getPowerOnFreqOfToneInHz().next())
        {
            _status = Status.Starting;
            _exchange = BoxExchangeFactory.getBoxExchange(_settings);
            if (_exchange == null)
            {
                return -1;
            }
            if (_audioExchange == null)
            {
                _audioExchange = new AndroidAudioExchange(_settings, _manager);
            }
            rc = _exchange.power(true, timeout, _audioExchange);
            if (rc == 0)
            {
                break;
            }
            _status = Status.Stopped;
            _exchange = null;
            // Stops trying more tones, returning the failed code, once the range's last() value is
            // below 1.0.
            if (_settings.getCommonSettings().getPowerOnFreqOfToneInHz().last() < 1.0f)
            {
                return rc;
            }
        }
        if (rc == 0)
        {
            _status = Status.Started;
            _resultThread = new Thread(_result);
            _resultThread.setDaemon(true);
            _resultThread.start();
        }
        else
        {
            _exchange = null;
        }
        return rc;
    }

    /**
     * Returns 0 in every case and does nothing unless an exchange is open. Setting Stopping first
     * ends the worker loop; it gets 500 ms to finish and flush the parser before it is
     * interrupted.
     */
    @Override
    public int close()
    {
        if (_exchange != null)
        {
            _status = Status.Stopping;
            try
            {
                if (_resultThread != null)
                {
                    _resultThread.join(500);
                    if (_resultThread.isAlive())
                    {
                        _resultThread.interrupt();
                    }
                    _resultThread = null;
                }
            }
            catch (InterruptedException e)
            {
                _resultThread = null;
                e.printStackTrace();
            }
            _exchange.power(false, 0, null);
            _statistics = _exchange.getStatistics();
            _exchange = null;
            _status = Status.Stopped;
        }
        return 0;
    }

    @Override
    public Status getStatus()
    {
        return _status;
    }

    /**
     * Waits up to 100 ms for the first packet and returns 0 if none comes or the wait is
     * interrupted; after that it takes packets only while the queue is non-empty and fewer than
     * length are stored. The array must have room for length entries from offset.
     */
    @Override
    public int readPackets(PacketData[] packets, int offset, int length)
    {
        int i;

        i = 0;
        do
        {
            PacketData el = null;
            try
            {
                el = _packets.poll(100, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (el == null)
            {
                break;
            }
            packets[offset + i] = el;
            i++;
            if (i >= length || _packets.isEmpty())
            {
                break;
            }
        }
        while (true);
        return i;
    }

    @Override
    public BoxExchangeStatistics getStatistics()
    {
        // Live statistics while open; otherwise the snapshot from the last close, which stays null
        // until a close has run with an open exchange.
        return _exchange == null ? _statistics : _exchange.getStatistics();
    }

    @Override
    public BoxExchangeSettings getActualSettings()
    {
        return _exchange == null ? _settings : _exchange.getSettings();
    }

    private Runnable _result = new Runnable()
    {
        @Override
        public void run()
        {
            short[] result = new short[128];

            int res;
            // Held here, so a worker that outlives close's join never reads the nulled field.
            IAdaptiveBoxExchange exchange = _exchange;
            _parser = new PacketStreamParser(_maxPacketTimeoutInMs, _checkLRC);
            while (_status == Status.Started)
            {
                res = exchange.read(result, 0, result.length);
                if (res > 0)
                {
                    addPackets(_parser.processData(result, 0, res));
                }
                else
                {
                    addPackets(_parser.poll());
                }
            }
            addPackets(_parser.poll());
            _parser = null;
        }

        private void addPackets(Vector<PacketData> packets)
        {
            if (packets != null)
            {
                for (PacketData packet : packets)
                {
                    // The queue is unbounded, so offer always takes the packet, also after close
                    // has interrupted the worker.
                    _packets.offer(packet);
                }
            }
        }
    };
}
