/*
 * Drives the card reader and then the packet reader end to end against the Box stub, printing what
 * each returns instead of asserting. Both readers share one Robolectric AudioManager, and
 * Box.plugIn must attach the stub to it before any reader is started. The card part starts a read,
 * feeds a swipe as "H1:" Track 1 text followed by "H2:" Track 2 text, and polls the reader's
 * status. The packet part queues two frames, opens the reader and collects packets into a fixed
 * array.
 */
package com.box.example;

import android.content.Context;
import android.media.AudioManager;

import com.box.card.reader.BoxCardReaderFactory;
import com.box.card.reader.CardData;
import com.box.card.reader.IBoxCardReader;
import com.box.packet.reader.BoxPacketReaderFactory;
import com.box.packet.reader.IBoxPacketReader;
import com.box.packet.reader.PacketData;
import com.box.stub.Box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Reads one card, then the packets the box sends, with the box stand-in plugged in.
 * Run: mvn -B test -Dtest=ReadExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadExample {
    @Test
    public void run() throws InterruptedException {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        Box.plugIn(am);

        IBoxCardReader cards = BoxCardReaderFactory.getBoxCardReader();
        // A result of 0 means the read started; the first argument is how many cards to collect.
        System.out.println("card read: " + cards.read(1, 6000, am));
        Box.send("H1:%B4111111111111111^DOE/JOHN^2512101123450000000?H2:;4111111111111111=25121011234500000?");
        // Polls at most 50 times at 100 ms, about 5 s, and falls through even if the reader never
        // reaches Stopped.
        for (int i = 0; i < 50 && cards.getStatus() != IBoxCardReader.Status.Stopped; i++)
            Thread.sleep(100);
        System.out.println("status: " + cards.getStatus());
        // Null here means no card came in before the poll gave up.
        CardData card = cards.getCardData(0);
        if (card != null) {
            System.out.println("track 1 PAN: " + card.getTrack1().getPAN());
            System.out.println("name: " + card.getTrack1().getName());
            System.out.println("expiry: " + new SimpleDateFormat("yyyy-MM-dd").format(card.getTrack1().getExpiryDate().getTime()));
            System.out.println("valid: " + card.isValid());
            System.out.println("track 2 PAN: " + card.getTrack2().getPAN());
        }

        IBoxPacketReader packets = BoxPacketReaderFactory.getBoxPacketReader();
        packets.setAudioManager(am);
        // Frames sent before open are still delivered once the reader opens, as the packet reader
        // tests rely on.
        Box.send(0x8b, 0x83, 0x01, 0x02, 0x04, 0x08, 0x0f, 0x55, 0x55, 0x55);
        Box.send(0x8b, 0x01, 0x10, 0x20, 0x55, 0x55, 0x55, 0x55);
        System.out.println("packet open: " + packets.open(3000));
        PacketData[] read = new PacketData[2];
        int count = 0;
        // Each call fills from slot count onward and returns how many it added, so read ends up in
        // arrival order; the 30 calls cap the wait.
        for (int i = 0; i < 30 && count < read.length; i++)
            count += packets.readPackets(read, count, read.length - count);
        for (int i = 0; i < count; i++)
            System.out.println("packet: " + read[i].getType() + " " + read[i].getStatus() + " " + Arrays.toString(read[i].getData()));
        packets.close();
    }
}
