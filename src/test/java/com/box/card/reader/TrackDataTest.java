/*
 * Checks the track parsers on their own. parseIATATrack reads '%'-started Track 1 text and
 * parseABATrack reads ';'-started Track 2 text, and each returns a TrackData whose status is Valid
 * or names the field where parsing stopped. IATATrackData and ABATrackData wrap those results and
 * expose the fields, and CardData pairs one of each.
 */
package com.box.card.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrackDataTest {
    /**
     * Sample tracks shared with the reader and parser tests: Track 1 fields are split by '^', and
     * Track 2's PAN ends at '='.
     */
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101123450000000?";
    static final String TRACK2 = ";4111111111111111=25121011234500000?";

    @Test
    public void parsesValidTracksIntoCardData() {
        CardData card = new CardData(new IATATrackData(TrackData.parseIATATrack(TRACK1)),
                new ABATrackData(TrackData.parseABATrack(TRACK2)));
        assertTrue(card.isValid());
        IATATrackData t1 = card.getTrack1();
        assertEquals('B', t1.getFormatCode());
        assertEquals("4111111111111111", t1.getPAN());
        assertEquals("DOE/JOHN", t1.getName());
        assertEquals("DOE", t1.getSurname());
        assertEquals("JOHN", t1.getFirstName());
        // The YYMM field 2512 becomes a calendar on the last day of that month, on both tracks.
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31), t1.getExpiryDate());
        // After the expiry come three service-code digits and five PVV digits, and the rest is
        // discretionary data: 101, 12345 and 0000000 here.
        assertEquals("101", t1.getServiceCode());
        assertEquals("12345", t1.getPINVerificationValue());
        assertEquals("0000000", t1.getDiscretionaryData());
        ABATrackData t2 = card.getTrack2();
        assertEquals("4111111111111111", t2.getPAN());
        // This PAN reads with no country code, unlike the PAN in the next test, where three digits
        // come right after '='.
        assertEquals("", t2.getCountryCode());
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31), t2.getExpiryDate());
        assertEquals("00000", t2.getDiscretionaryData());
    }

    @Test
    public void readsEmptyNameCountryCodeAndAbsentFields() {
        // A name of " /" splits into an empty surname and an empty first name, and the track is
        // still Valid.
        TrackData empty = TrackData.parseIATATrack("%B4111111111111111^ /^2512101123450000000?");
        assertEquals(TrackData.Status.Valid, empty.getStatus());
        assertEquals("", empty.getSurname());
        assertEquals("", empty.getFirstName());

        // For this PAN the three digits after '=' are read as country code 643, ahead of the 2512
        // expiry.
        TrackData country = TrackData.parseABATrack(";5912345678901237=6432512101123450?");
        assertEquals(TrackData.Status.Valid, country.getStatus());
        assertEquals("643", country.getCountryCode());
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31), country.getExpiryDate());

        // Empty fields between '^' marks are accepted: the absent expiry gives
        // GregorianCalendar(0, 0, 0) and the absent service code gives "", while the PVV is still
        // read.
        TrackData absent = TrackData.parseIATATrack("%B4111111111111111^DOE/JOHN^^^12345?");
        assertEquals(TrackData.Status.Valid, absent.getStatus());
        assertEquals(new GregorianCalendar(0, 0, 0), absent.getExpiryDate());
        assertEquals("", absent.getServiceCode());
        assertEquals("12345", absent.getPINVerificationValue());
    }

    @Test
    public void reportsTheFieldWhereParsingStopped() {
        // Null and over-long input give plain FormatError, not a field status; the over-long Track
        // 1 has 31 extra characters after its end sentinel.
        assertIATA(TrackData.Status.FormatError, null);
        assertIATA(TrackData.Status.FormatError, TRACK1 + "0000000000000000000000000000000");
        assertABA(TrackData.Status.FormatError, TRACK2 + "0000");
        // Each parser checks its own start sentinel, so Track 2 text fails the Track 1 parser at
        // SS, and the reverse also holds.
        assertIATA(TrackData.Status.FormatError_SS, TRACK2);
        assertABA(TrackData.Status.FormatError_SS, "%4111111111111111=25121011234500000?");
        // 'A' in place of 'B' fails at the format code.
        assertIATA(TrackData.Status.FormatError_FC, "%A4111111111111111^DOE/JOHN^2512101123450000000?");
        assertIATA(TrackData.Status.FormatError_PAN, "%B4111111111111111");
        assertIATA(TrackData.Status.FormatError_PAN, "%B41111X1111111111^DOE/JOHN^2512101123450000000?");
        // Changing the PAN's last digit also fails at PAN, so the digits themselves are checked,
        // not only their form.
        assertABA(TrackData.Status.FormatError_PAN, ";4111111111111112=25121011234500000?");
        // Names without a '/' fail at NAME, whether they contain a space or are a single letter.
        assertIATA(TrackData.Status.FormatError_NAME, "%B4111111111111111^DOE JOHN^2512101123450000000?");
        assertIATA(TrackData.Status.FormatError_NAME, "%B4111111111111111^D^2512101123450000000?");
        // Month 13 fails at ED, just as letters in the expiry do.
        assertIATA(TrackData.Status.FormatError_ED, "%B4111111111111111^DOE/JOHN^2513101123450000000?");
        assertABA(TrackData.Status.FormatError_ED, ";4111111111111111=25AB1011234500000?");
        assertIATA(TrackData.Status.FormatError_SD, "%B4111111111111111^DOE/JOHN^25121X1123450000000?");
        // A Track 2 that ends three digits after the service code stops in the PVV field.
        assertABA(TrackData.Status.FormatError_PVV, ";4111111111111111=2512101123?");
        assertIATA(TrackData.Status.FormatError_ES, "%B4111111111111111^DOE/JOHN^2512101123450000000X");
        // Cut tracks stop at the field they end in.
        assertIATA(TrackData.Status.FormatError_FC, "%");
        assertIATA(TrackData.Status.FormatError_ED, "%B4111111111111111^DOE/JOHN^");
        assertIATA(TrackData.Status.FormatError_ED, "%B4111111111111111^DOE/JOHN^25");
        // With "2512" the expiry is complete, so the cut now lands in the service field.
        assertIATA(TrackData.Status.FormatError_SD, "%B4111111111111111^DOE/JOHN^2512");
        assertABA(TrackData.Status.FormatError_ED, ";4111111111111111=");
    }

    /**
     * Also wraps the result in IATATrackData, which must not report valid for any of these inputs,
     * null included.
     */
    private static void assertIATA(TrackData.Status status, String track) {
        assertEquals(track, status, TrackData.parseIATATrack(track).getStatus());
        assertFalse(new IATATrackData(TrackData.parseIATATrack(track)).isValid());
    }

    /**
     * ABA statuses are read through ABATrackData, so the wrapper must pass the parser's status
     * through.
     */
    private static void assertABA(TrackData.Status status, String track) {
        assertEquals(track, status, new ABATrackData(TrackData.parseABATrack(track)).getStatus());
    }
}
