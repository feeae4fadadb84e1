/*
 * Turns the reader's sample stream into cards. Each process call masks the samples to 7-bit bytes
 * and appends them to a text buffer. It then waits for OK and cuts H1: and H2: sections out of the
 * buffer as track one and track two. A section ends at ?, or is the literal ERROR or empty. Tracks
 * wait in _iata and _aba until fixResult pairs them into a CardData. The card list is synchronized
 * so another thread can poll cardsRead and getCardData while process runs.
 */
package com.box.card.reader;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class BoxResponseParser
{
    private static final String _errorPrefix = "ERROR";
    private static final String _emptyPrefix = "empty";
    private static final String _h1Prefix = "H1:";
    private static final String _h2Prefix = "H2:";
    private static final String _hEnd = "?";
    private static final String _initResponse = "OK";
    private ABATrackData _aba;
    private IATATrackData _iata;
    /**
     * Once set to Inited, this is never reset, so OK is only looked for once per parser.
     */
    private Status _status = Status.NotInited;
    private List<CardData> _cardDatas = new Vector<CardData>();
    /**
     * Holds all text not yet consumed; each parsed section and everything before it is cut off
     * with substring.
     */
    private String _buffer = "";

    public enum Status
    {
        Inited,
        NotInited
    }

    public BoxResponseParser()
    {
    }

    public String getBuffer(){return _buffer;}

    /**
     * Returns the count of samples appended, or 0 if decoding failed. At most one H1 and one H2
     * section are consumed per call, so extra sections wait for later calls.
     */
    public int process(short[] buffer, int offset, int size)
    {
        int res = appendData(buffer, offset, size);

        if(_status != Status.Inited)
        {
            int ok = _buffer.indexOf(_initResponse);
            if (ok == -1)return res;

            // Drops everything up to and including OK; for example, "xxOKH1:" becomes "H1:".
            _buffer = _buffer.substring(ok + _initResponse.length());
            _status = Status.Inited;
            _iata = null;
            _aba = null;
        }

        int h1 = _buffer.indexOf(_h1Prefix);
        if(h1 != -1)
        {
            if(_buffer.startsWith(_errorPrefix, h1 + _h1Prefix.length()))
            {
                // For example, "H1:ERRORH2:..." gives the track "ERROR" and leaves "H2:..." in the
                // buffer.
                String track = _buffer.substring(h1 + _h1Prefix.length(), h1 + _h1Prefix.length() + _errorPrefix.length());
                _buffer = _buffer.substring(h1 + _h1Prefix.length() + _errorPrefix.length());
                // Flushes any card still waiting from an earlier track one before the new one
                // replaces it.
                fixResult();
                _iata = new IATATrackData(TrackData.parseIATATrack(track));
                _aba = null;
            }
            else if(_buffer.startsWith(_emptyPrefix, h1 + _h1Prefix.length()))
            {
                String track = _buffer.substring(h1 + _h1Prefix.length(), h1 + _h1Prefix.length() + _emptyPrefix.length());
                _buffer = _buffer.substring(h1 + _h1Prefix.length() + _emptyPrefix.length());
                fixResult();
                _iata = new IATATrackData(TrackData.parseIATATrack(track));
                _aba = null;
            }
            else
            {
                // The search starts at h1, so the track runs from after H1: through the ?. For
                // example, "H1:ABC?rest" gives "ABC?" and leaves "rest". If ? has not arrived yet,
                // nothing is consumed and a later call retries.
                int end = _buffer.indexOf(_hEnd, h1) ;
                int e = end + _hEnd.length();
                if(end != -1 && e <= _buffer.length())
                {
                    String track = _buffer.substring(h1 + _h1Prefix.length(), e);
                    _buffer = _buffer.substring(e);
                    fixResult();
                    _iata = new IATATrackData(TrackData.parseIATATrack(track));
                    _aba = null;
                }
            }
        }

        int h2 = _buffer.indexOf(_h2Prefix);
        if(h2 != -1)
        {
            if(_buffer.startsWith(_errorPrefix, h2 + _h2Prefix.length()))
            {
                // With no pending track one, the text before H2: is parsed as track one, so a
                // stream lacking an H1 section still yields a pair.
                if(_iata == null)
                {
                    _iata = new IATATrackData(TrackData.parseIATATrack(_buffer.substring(0, h2)));
                }
                String track = _buffer.substring(h2 + _h2Prefix.length(), h2 + _h2Prefix.length() + _errorPrefix.length());
                _buffer = _buffer.substring(h2 + _h2Prefix.length() + _errorPrefix.length());
                _aba = new ABATrackData(TrackData.parseABATrack(track));
                // Track two completes the pair, so the card is stored at once.
                fixResult();
            }
            else if(_buffer.startsWith(_emptyPrefix, h2 + _h2Prefix.length()))
            {
                if(_iata == null)
                {
                    _iata = new IATATrackData(TrackData.parseIATATrack(_buffer.substring(0, h2)));
                }
                String track = _buffer.substring(h2 + _h2Prefix.length(), h2 + _h2Prefix.length() + _emptyPrefix.length());
                _buffer = _buffer.substring(h2 + _h2Prefix.length() + _emptyPrefix.length());
                _aba = new ABATrackData(TrackData.parseABATrack(track));
                fixResult();
            }
            else
            {
                // Same ?-terminated rule as for H1. Track one is taken only once the whole track
                // two is present, so an incomplete section leaves both the buffer and the pending
                // state untouched.
                int end = _buffer.indexOf(_hEnd, h2) ;
                int e = end + _hEnd.length();
                if(end != -1 && e <= _buffer.length())
                {
                    if(_iata == null)
                    {
                        _iata = new IATATrackData(TrackData.parseIATATrack(_buffer.substring(0, h2)));
                    }
                    String track = _buffer.substring(h2 + _h2Prefix.length(), e);
                    _buffer = _buffer.substring(e);
                    _aba = new ABATrackData(TrackData.parseABATrack(track));
                    fixResult();
                }
            }
        }

        return res;
    }

    // Completes a pending card from the buffer and stores it
    public void fixResult()
    {
        // Nothing is stored until at least one track has been seen. The missing side is parsed
        // from whatever text remains in the buffer, which is how a card with one section is
        // flushed at the end of a session.
        if(_iata != null || _aba != null)
        {
            if(_iata == null)
            {
                _iata = new IATATrackData(TrackData.parseIATATrack(_buffer));
            }
            if(_aba == null)
            {
                _aba = new ABATrackData(TrackData.parseABATrack(_buffer));
            }
            if(_iata != null && _aba != null)
            {
                synchronized (_cardDatas)
                {
                    _cardDatas.add(new CardData(_iata, _aba));
                }

                _iata = null;
                _aba = null;
            }
        }
    }

    public Status getStatus()
    {
        return _status;
    }

    public int cardsRead()
    {
        synchronized (_cardDatas)
        {
            return _cardDatas.size();
        }
    }

    public CardData getCardData(int ix)
    {
        synchronized (_cardDatas)
        {
            // An out-of-range index yields null.
            return ix >= _cardDatas.size() || ix < 0
                    ? null
                    : _cardDatas.get(ix);
        }
    }

    /**
     * Keeps only the low 7 bits of each sample, so 0xCF becomes 0x4F, 'O'. The bytes are therefore
     * ASCII and decode the same under Cp1251. If the charset is unsupported, nothing is appended
     * and 0 is returned.
     */
    private int appendData(short[] buffer, int offset, int size)
    {

        byte[] chars = new byte[size];

        for(int i = 0, j = size; i < j; i++)
        {
            chars[i] =  (byte)(buffer[i + offset] & 0x7F);
        }

        try
        {
            _buffer += new String(chars, 0, chars.length, "Cp1251");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            size = 0;
        }

        return size;
    }
}
