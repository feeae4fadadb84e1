/*
 * Feeds PacketStreamParser packet bytes as 16-bit samples and checks the packets it returns.
 * processData returns null when no packet completes in a call, and otherwise returns the finished
 * packets in stream order. The first constructor argument acts as a stale-frame timeout in
 * milliseconds. The second argument decides whether a packet with a bad LRC is dropped or
 * delivered.
 */
package com.box.packet.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Vector;

public class PacketStreamParserTest {
    static final int[] DATA = BoxPacketReaderTest.DATA;
    static final int[] COMMAND = BoxPacketReaderTest.COMMAND;

    /**
     * Joins the parts into one array so that a single processData call sees them back to back.
     */
    private static Vector<PacketData> send(PacketStreamParser parser, int[]... parts) {
        int n = 0;
        for (int[] part : parts)
            n += part.length;
        short[] samples = new short[n];
        n = 0;
        for (int[] part : parts)
            for (int b : part)
                samples[n++] = (short) b;
        return parser.processData(samples, 0, samples.length);
    }

    /**
     * The method clones first so that the shared DATA and COMMAND arrays stay unchanged for the
     * other tests.
     */
    private static int[] with(int[] packet, int index, int value) {
        int[] res = packet.clone();
        res[index] = value;
        return res;
    }

    @Test
    public void parsesCommandAndDataPacketsAfterJunk() {
        // The leading 'O', 'K', 0x8c are not a frame and must be skipped without losing either
        // real packet.
        Vector<PacketData> packets = send(new PacketStreamParser(1000, true), new int[]{'O', 'K', 0x8c}, DATA, COMMAND);
        assertEquals(2, packets.size());
        assertEquals(PacketData.Type.Data, packets.get(0).getType());
        assertEquals(PacketData.Status.OK, packets.get(0).getStatus());
        assertArrayEquals(new short[]{1, 2, 4, 8}, packets.get(0).getData());
        assertArrayEquals(new short[]{0x8b, 0x83, 1, 2, 4, 8, 0x0f, 0x55, 0x55, 0x55}, packets.get(0).getRaw());
        assertEquals(PacketData.Type.Command, packets.get(1).getType());
        assertEquals(PacketData.Status.OK, packets.get(1).getStatus());
        assertArrayEquals(new short[]{0x10, 0x20}, packets.get(1).getData());
    }

    @Test
    public void dropsAWrongTrailerAndChecksTheLrcOnlyWhenAsked() {
        // 0x54 in place of the 0x55 trailer byte drops the frame, so the call returns null rather
        // than an empty vector.
        assertNull(send(new PacketStreamParser(1000, false), with(DATA, 8, 0x54)));
        // After a bad COMMAND, the parser still finds the next COMMAND and DATA.
        Vector<PacketData> after = send(new PacketStreamParser(1000, false), with(COMMAND, 5, 0x54), COMMAND, DATA);
        assertEquals(2, after.size());
        assertEquals(PacketData.Type.Data, after.get(1).getType());
        assertNull(send(new PacketStreamParser(1000, false), with(COMMAND, 5, 0x54)));
        // Byte 6 is changed from 0x0f to 0x0e. With true the packet is dropped, and with false it
        // comes out as LRC_ERROR.
        assertNull(send(new PacketStreamParser(1000, true), with(DATA, 6, 0x0e)));
        Vector<PacketData> packets = send(new PacketStreamParser(1000, false), with(DATA, 6, 0x0e));
        assertEquals(PacketData.Status.LRC_ERROR, packets.get(0).getStatus());
    }

    @Test
    public void joinsAPacketSplitAcrossCalls() {
        PacketStreamParser parser = new PacketStreamParser(1000, true);
        // The ten-byte frame arrives as 1, 3, 4 and 2 bytes, and nothing is returned until its
        // last byte.
        assertNull(send(parser, new int[]{0x8b}));
        assertNull(send(parser, new int[]{0x83, 1, 2}));
        assertNull(send(parser, new int[]{4, 8, 0x0f, 0x55}));
        assertEquals(1, send(parser, new int[]{0x55, 0x55}).size());
    }

    @Test(timeout = 5000)
    public void keepsUpWithALongStream() {
        PacketStreamParser parser = new PacketStreamParser(1000, true);
        for (int i = 0; i < 50000; i++)
            assertEquals(1, send(parser, DATA).size());
    }

    @Test
    public void dropsAStaleFrameAfterTheTimeout() throws InterruptedException {
        PacketStreamParser parser = new PacketStreamParser(50, true);
        // After the 100 ms sleep this 50 ms partial frame is stale, so the next DATA must come out
        // alone rather than joined to it.
        assertNull(send(parser, new int[]{0x8b, 0x83, 1}));
        Thread.sleep(100);
        assertNull(parser.poll());
        Vector<PacketData> packets = send(parser, DATA);
        assertEquals(1, packets.size());
        assertArrayEquals(new short[]{1, 2, 4, 8}, packets.get(0).getData());
    }
}
