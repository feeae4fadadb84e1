/*
 * Feeds BoxResponseParser text as audio samples, one short per character, and checks how it splits
 * the stream into cards. Nothing counts until an "OK" has been seen. After that, "H1:" and "H2:"
 * markers delimit tracks, and a card is produced once its Track 2 arrives. fixResult turns a
 * pending Track 1 into a card of its own.
 */
package com.box.card.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoxResponseParserTest {
    static final String TRACK1 = TrackDataTest.TRACK1;
    static final String TRACK2 = TrackDataTest.TRACK2;

    /**
     * Every call must consume all samples. highBits is ORed over each character; the first test
     * passes 0x180 and then 0x80, so the parser has to read characters the same with those bits
     * set.
     */
    private static void send(BoxResponseParser parser, String text, int highBits) {
        short[] samples = new short[text.length()];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (text.charAt(i) | highBits);
        assertEquals(samples.length, parser.process(samples, 0, samples.length));
    }

    @Test
    public void dropsTextBeforeOkAndJoinsACardSplitAcrossCalls() {
        BoxResponseParser parser = new BoxResponseParser();
        // The final "O" of this call and the "K" that opens the next one form the OK across calls,
        // and the card text before the O is dropped.
        send(parser, "H1:" + TRACK1 + "O", 0x180);
        assertEquals(BoxResponseParser.Status.NotInited, parser.getStatus());
        String swipe = "KH1:" + TRACK1 + "H2:" + TRACK2;
        // The first 20 characters end inside Track 1, so there is no card yet; the rest of the
        // text completes it.
        send(parser, swipe.substring(0, 20), 0x80);
        assertEquals(BoxResponseParser.Status.Inited, parser.getStatus());
        assertEquals(0, parser.cardsRead());
        send(parser, swipe.substring(20), 0);
        assertEquals(1, parser.cardsRead());
        CardData card = parser.getCardData(0);
        assertEquals(TRACK1, card.getTrack1().getTrack());
        assertEquals(TRACK2, card.getTrack2().getTrack());
        assertTrue(card.isValid());
    }

    @Test
    public void takesErrorAndEmptyAsWholeTracks() {
        BoxResponseParser parser = new BoxResponseParser();
        // "ERROR" and "empty" are taken as whole track texts. The second card's "ERROR" Track 2
        // lacks the ';' start sentinel, so it fails with FormatError_SS.
        send(parser, "OKH1:ERRORH2:empty", 0);
        send(parser, "H1:emptyH2:ERROR", 0);
        assertEquals(2, parser.cardsRead());
        assertEquals("ERROR", parser.getCardData(0).getTrack1().getTrack());
        assertEquals("empty", parser.getCardData(0).getTrack2().getTrack());
        assertEquals("empty", parser.getCardData(1).getTrack1().getTrack());
        assertEquals(TrackData.Status.FormatError_SS, parser.getCardData(1).getTrack2().getStatus());
    }

    @Test
    public void takesTrack1FromTheTextBeforeAnUnpairedH2() {
        BoxResponseParser parser = new BoxResponseParser();
        // With no "H1:" marker, the text between OK and "H2:" is taken as Track 1.
        send(parser, "OK" + TRACK1 + "H2:" + TRACK2, 0);
        assertEquals(1, parser.cardsRead());
        assertTrue(parser.getCardData(0).isValid());
    }

    @Test
    public void flushesAnUnpairedH1IntoItsOwnCard() {
        BoxResponseParser parser = new BoxResponseParser();
        send(parser, "OKH1:" + TRACK1, 0);
        // A second "H1:" without an "H2:" between the two closes the first card with a Track 2 in
        // FormatError. The new Track 1 waits for fixResult, and after that index 2 is still null.
        send(parser, "H1:%B5105105105105100^ROE/ANN^2601101123450000000?", 0);
        assertEquals(1, parser.cardsRead());
        assertEquals(TRACK1, parser.getCardData(0).getTrack1().getTrack());
        assertEquals(TrackData.Status.FormatError, parser.getCardData(0).getTrack2().getStatus());
        parser.fixResult();
        assertEquals(2, parser.cardsRead());
        assertEquals("ROE/ANN", parser.getCardData(1).getTrack1().getName());
        assertEquals(null, parser.getCardData(2));
    }
}
