/*
 * Tests the factory's card reader against the Box stub: a swipe sent as "H1:" Track 1 text plus
 * "H2:" Track 2 text must come back as parsed CardData, in sending order, with the reader then
 * Stopped. JUnit builds a new test object for each method, so every test gets a fresh reader, and
 * plugIn attaches the stub to the AudioManager before any read. Reads finish in the background, so
 * the tests poll cardsRead or the audio objects' state rather than expecting results when read
 * returns.
 */
package com.box.card.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.box.stub.Box;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveBoxCardReaderTest {
    static final String TRACK1 = TrackDataTest.TRACK1;
    static final String TRACK2 = TrackDataTest.TRACK2;
    private AudioManager _am;
    private final IBoxCardReader _reader = BoxCardReaderFactory.getBoxCardReader();

    @Before
    public void plugIn() {
        _am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        Box.plugIn(_am);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and returns without failing; the assertions
     * after it catch a timeout.
     */
    private void waitForCards(int count) throws InterruptedException {
        for (int i = 0; i < 100 && _reader.cardsRead() < count; i++)
            Thread.sleep(100);
    }

    @Test
    public void readsOneCard() throws Exception {
        assertEquals(0, _reader.read(1, 6000, _am));
        Box.send("H1:" + TRACK1 + "H2:" + TRACK2);
        waitForCards(1);
        assertEquals(1, _reader.cardsRead());
        assertEquals(IBoxCardReader.Status.Stopped, _reader.getStatus());
        CardData card = _reader.getCardData(0);
        assertTrue(card.isValid());
        assertEquals("4111111111111111", card.getTrack1().getPAN());
        assertEquals("DOE/JOHN", card.getTrack1().getName());
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31), card.getTrack1().getExpiryDate());
        assertEquals("4111111111111111", card.getTrack2().getPAN());
        assertNotNull(_reader.getStatistics());
    }

    @Test
    public void readsTwoSwipesInOrderWithAWrongCheckDigit() throws Exception {
        // Asking for two cards keeps the reader collecting after the first swipe, so both sends
        // are returned, at indexes 0 and 1.
        assertEquals(0, _reader.read(2, 6000, _am));
        Box.send("H1:" + TRACK1 + "H2:" + TRACK2);
        // Only the last digit of the PAN differs, on both tracks; the card is still returned at
        // index 1, but isValid is false and Track 2 reports FormatError_PAN.
        Box.send("H1:%B4111111111111112^DOE/JOHN^2512101123450000000?H2:;4111111111111112=25121011234500000?");
        waitForCards(2);
        assertEquals(2, _reader.cardsRead());
        assertTrue(_reader.getCardData(0).isValid());
        assertFalse(_reader.getCardData(1).isValid());
        assertEquals(TrackData.Status.FormatError_PAN, _reader.getCardData(1).getTrack2().getStatus());
    }

    @Test
    public void readsOneCardEachTimeOnTheSameReader() throws Exception {
        String[] names = {"A/ANN", "B/BOB", "C/CAT", "D/DAN", "E/EVE"};
        for (String name : names) {
            // Each pass starts a new one-card read on the same reader, and index 0 must hold that
            // pass's name, so cards from the previous read must not stay in front of the new one.
            assertEquals(0, _reader.read(1, 6000, _am));
            Box.send("H1:%B4111111111111111^" + name + "^2512101123450000000?H2:" + TRACK2);
            waitForCards(1);
            assertEquals(IBoxCardReader.Status.Stopped, _reader.getStatus());
            assertEquals(name, _reader.getCardData(0).getTrack1().getName());
        }
    }

    @Test
    public void endReadStopsTheMicrophoneAndTheOutput() throws Exception {
        assertEquals(0, _reader.read(1, 6000, _am));
        // The stub exposes the AudioRecord and AudioTrack the reader opened, which must be
        // recording and playing while the read runs.
        AudioRecord record = Box.getRecord();
        AudioTrack track = Box.getTrack();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        _reader.endRead();
        // Release may lag endRead, so this waits up to 20 times 50 ms for both objects to reach
        // STATE_UNINITIALIZED before checking them.
        for (int i = 0; i < 20 && (record.getState() != AudioRecord.STATE_UNINITIALIZED
                || track.getState() != AudioTrack.STATE_UNINITIALIZED); i++)
            Thread.sleep(50);
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
