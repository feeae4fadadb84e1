/*
 * Wraps a TrackData parsed as the first card track and forwards each getter to it. Beyond the
 * fields shared with ABATrackData, it exposes name parts and a format code. isValid is true only
 * when the wrapped track's status is Valid. The constructor is package-private, so only classes in
 * this package can create instances.
 */
package com.box.card.reader;

import java.util.GregorianCalendar;

public class IATATrackData
{
    private TrackData _track;
    IATATrackData(TrackData track)
    {
        _track = track;
    }

    public boolean isValid()
    {
        return _track.getStatus() == TrackData.Status.Valid;
    }

    public String getTrack()
    {
        return _track.getTrack();
    }

    public char getFormatCode()
    {
        return _track.getFormatCode();
    }

    public String getPAN()
    {
        return _track.getPAN();
    }

    public String getCountryCode()
    {
        return _track.getCountryCode();
    }

    public String getName()
    {
        return _track.getName();
    }

    public String getSurname()
    {
        return _track.getSurname();
    }

    public String getFirstName()
    {
        return _track.getFirstName();
    }

    public GregorianCalendar getExpiryDate()
    {
        return _track.getExpiryDate();
    }

    public String getServiceCode()
    {
        return _track.getServiceCode();
    }

    public String getPINVerificationValue()
    {
        return _track.getPINVerificationValue();
    }

    public String getDiscretionaryData()
    {
        return _track.getDiscretionaryData();
    }
}
