/*
 * Wraps a TrackData that CardData returns as its second track and forwards every getter to it. The
 * only logic added is isValid, which compares the wrapped track's status with Valid. The track is
 * set once in the constructor and is never replaced.
 */
package com.box.card.reader;

import java.util.GregorianCalendar;

public class ABATrackData
{
    private TrackData _track;

    /**
     * Every getter dereferences the track, so a null argument fails only on the first query.
     */
    public ABATrackData(TrackData track)
    {
        _track = track;
    }

    public TrackData.Status getStatus()
    {
        return _track.getStatus();
    }

    public boolean isValid()
    {
        return _track.getStatus() == TrackData.Status.Valid;
    }

    public String getTrack()
    {
        return _track.getTrack();
    }

    public String getPAN()
    {
        return _track.getPAN();
    }

    public String getCountryCode()
    {
        return _track.getCountryCode();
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
