/*
 * Runs a card-reading session over an audio exchange. read powers the device through an exchange
 * built from the configured tones and rates, then starts a background thread. That thread pulls
 * samples, feeds them to a BoxResponseParser and copies each finished card into a shared list.
 * Callers poll getStatus, cardsRead or getCardData, and each poll ends the session once the
 * requested count of cards is reached. The volatile _status is what stops the thread, and endRead
 * joins the thread before powering off.
 */
package com.box.card.reader;

import android.media.AudioManager;

import com.box.exchange.AndroidAudioExchange;
import com.box.exchange.BoxExchangeFactory;
import com.box.exchange.BoxExchangeSettings;
import com.box.exchange.BoxExchangeStatistics;
import com.box.exchange.IAdaptiveBoxExchange;
import com.box.exchange.ValueRange;

import java.util.List;
import java.util.Vector;

class AdaptiveBoxCardReader implements IBoxCardReader
{
    private IAdaptiveBoxExchange _exchange;
    private int _taskCount = 0;
    private int _inSampleRateInHz = 8000;
    private int _outBaudRate = 9600;
    private ValueRange _powerOnFreqOfToneInHz = new ValueRange(3000f, 3500f, 4000f);
    private float _logicOneFreqOfToneInHz = 1000;
    private List<CardData> _cardDatas = new Vector<CardData>();
    private volatile Status _status = Status.Stopped;
    private Thread _resultThread;
    private BoxResponseParser _parser;
    private BoxExchangeStatistics _statistics;

    /**
     * Runs on _resultThread while _status is Started, reading up to 128 samples per pass. After
     * the loop, fixResult flushes a card that got only one track, and testNewCards copies it
     * before the parser is dropped.
     */
    private Runnable _result = new Runnable()
    {
        public void run()
        {
            short buffer[] = new short[128];
            _parser = new BoxResponseParser();
            while(_status == Status.Started)
            {
                int res = _exchange.read(buffer, 0, buffer.length);

                if(res > 0)
                {
                    _parser.process(buffer, 0, res);
                }

                // Checked on every pass, even when no samples arrived, so a card is visible to
                // pollers soon after the parser completes it.
                testNewCards();

                appendText(buffer, 0, res);
            }
            _parser.fixResult();
            testNewCards();
            _parser = null;
        }

        // Copies every card the parser has completed since the last check
        private void testNewCards()
        {
            // The list size doubles as the index of the parser's next card, so each card is copied
            // once and in order. This holds because read clears the list before a new parser
            // starts.
            while(_parser.cardsRead() > _cardDatas.size())
            {
                // The statistics snapshot is refreshed as each card is copied, so getStatistics
                // reflects the exchange at the moment of the latest card.
                _statistics = _exchange.getStatistics();
                _cardDatas.add(_parser.getCardData(_cardDatas.size()));
            }
        }
    };

    /**
     * Values are only stored here and take effect on the next read.
     */
    public void setup(ValueRange powerOnFreqOfToneInHz, int outBaudRate, float logicOneFreqOfToneInHz, int inSampleRateInHz)
    {
        _inSampleRateInHz = inSampleRateInHz;
        _outBaudRate = outBaudRate;
        _powerOnFreqOfToneInHz = powerOnFreqOfToneInHz;
        _logicOneFreqOfToneInHz = logicOneFreqOfToneInHz;
    }

    /**
     * Returns 0 once the device answers and -1 if no exchange could be built. Otherwise it returns
     * the last power result, or -2 if the tone range yields no frequency to try.
     */
    public int read(int count, int powerOnTimeout, AudioManager am)
    {
        int rc;

        _taskCount = count;

        // Releases any earlier session's thread and power before a new exchange is created, then
        // drops its cards, so count and the new parser's indexing speak of this read only.
        endRead();
        _cardDatas.clear();

        BoxExchangeSettings exs = new BoxExchangeSettings();

        // The second read tone is twice the logic-one frequency; with the default 1000 Hz that is
        // 2000 Hz.
        exs.setupRead(_inSampleRateInHz, _logicOneFreqOfToneInHz, _logicOneFreqOfToneInHz * 2f, 1, 8, 1);
        exs.setupWrite(44100, _outBaudRate, 1, 8, 1);
        exs.setupCommon(BoxExchangeSettings.DetectionType.OK, 200, 500, _powerOnFreqOfToneInHz);
        // Detection tries both polarities, then exponential filters with cutoffs below the
        // logic-one tone.
        exs.setupReadEx(new ValueRange(_logicOneFreqOfToneInHz / 10, _logicOneFreqOfToneInHz / 5, _logicOneFreqOfToneInHz / 2),
                (short) 1000, BoxExchangeSettings.InvertionType.Unknown, BoxExchangeSettings.FilterType.Unknown);

        // Splits the total power-on timeout across the candidate tones, but each try never gets
        // less than the init timeout plus 500 ms. For example, with 6000 ms and a count of 3, each
        // try gets 2000 ms unless init+500 is larger.
        int to = Math.max(powerOnTimeout / _powerOnFreqOfToneInHz.count(), exs.getCommonSettings().getInitTimeoutInMs() + 500);

        rc = -2;
        // Rewinds the range so every read tries its frequencies from the start.
        _powerOnFreqOfToneInHz.reset();
        // Try each power-on tone frequency until the device answers
        while(_powerOnFreqOfToneInHz.next())
        {
            _status = Status.Starting;
            // A fresh exchange is built for each attempt because a failed one is discarded below.
            _exchange = BoxExchangeFactory.getBoxExchange(exs);

            if(_exchange == null)
            {
                return -1;
            }

            rc = _exchange.power( true, to, new AndroidAudioExchange(exs, am));

            if(rc == 0)
            {
                _status = Status.Started;
                _resultThread = new Thread(_result);
                _resultThread.start();
                appendText("Result process started\n");
                break;
            }
            else
            {
                _status = Status.Stopped;
                _exchange = null;
                if(_powerOnFreqOfToneInHz.last() < 1)
                {
                    break;
                }
            }
        }

        if(rc != 0)
        {
            _exchange = null;
        }

        return rc;
    }

    /**
     * Does nothing when no exchange is open. Setting Stopping ends the thread's loop, and the join
     * lets its final fixResult and card copy finish before the exchange is powered off.
     */
    public void endRead()
    {
        if(_exchange != null)
        {
            _status = Status.Stopping;
            try
            {
                if(_resultThread != null)
                {
                    _resultThread.join();
                    _resultThread = null;
                    appendText("Result process stopped\n");
                }
            } catch (InterruptedException e)
            {
                // Even when interrupted, the code below still powers the exchange off.
                _resultThread = null;
                e.printStackTrace();
            }
            _exchange.power(false, 0, null);
            _exchange = null;
            _status = Status.Stopped;
        }
    }

    public Status getStatus()
    {
        // With a count of 0 or less, the first poll ends the session at once.
        if(_taskCount <= _cardDatas.size())
        {
            endRead();
        }

        return _status;
    }

    public int cardsRead()
    {
        if(_taskCount <= _cardDatas.size())
        {
            endRead();
        }

        return _cardDatas.size();
    }

    public CardData getCardData(int ix)
    {
        if(_taskCount <= _cardDatas.size())
        {
            endRead();
        }

        // An out-of-range index yields null rather than an exception.
        return ix >= _cardDatas.size() || ix < 0
                ? null
                : _cardDatas.get(ix);
    }

    public BoxExchangeStatistics getStatistics()
    {
        return _statistics;
    }

    /**
     * Both appendText overloads have empty bodies, so calls to them have no effect.
     */
    private void appendText(short[] buffer, int offset, int size)
    {
    }

    private void appendText(String text)
    {
    }
}
