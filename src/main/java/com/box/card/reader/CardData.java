/*
 * Pairs a first and second track as built by BoxResponseParser. isValid needs both tracks present
 * and each reporting a Valid status.
 */
package com.box.card.reader;

public class CardData
{
    private IATATrackData _iata;
    private ABATrackData _aba;

    public CardData(IATATrackData iata, ABATrackData aba)
    {
        _iata = iata;
        _aba = aba;
    }

    public IATATrackData getTrack1()
    {
        return _iata;
    }

    public ABATrackData getTrack2()
    {
        return _aba;
    }

    public boolean isValid()
    {
        return _iata != null && _aba != null && _iata.isValid() && _aba.isValid();
    }

}
