/*
 * Runs the factory's packet reader against the Box stub. Frames queued with Box.send before open
 * are decoded into PacketData of type Data or Command once open has returned 0. plugIn gives each
 * test a fresh reader with the stub's AudioManager set. readPackets fills a slice of an array, and
 * close stops the reader while its settings and statistics stay readable. One test wraps the audio
 * in ProxyAudioExchange and checks the log and PCM files it writes.
 */
package com.box.packet.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.box.exchange.AndroidAudioExchange;
import com.box.exchange.BoxExchangeSettings;
import com.box.exchange.ProxyAudioExchange;
import com.box.stub.Box;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoxPacketReaderTest {
    /**
     * Frames as the stub sends them, byte by byte. The assertions expect DATA to give a Data
     * packet with payload 1, 2, 4, 8, and COMMAND to give a Command packet with 0x10, 0x20.
     */
    static final int[] DATA = {0x8b, 0x83, 0x01, 0x02, 0x04, 0x08, 0x0f, 0x55, 0x55, 0x55};
    static final int[] COMMAND = {0x8b, 0x01, 0x10, 0x20, 0x55, 0x55, 0x55, 0x55};
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private IBoxPacketReader _reader;
    private AudioManager _am;

    @Before
    public void plugIn() {
        _am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        Box.plugIn(_am);
        _reader = BoxPacketReaderFactory.getBoxPacketReader();
        _reader.setAudioManager(_am);
    }

    /**
     * Calls readPackets up to 50 times, each call filling from slot n and returning how many it
     * added, and fails unless exactly count packets arrive.
     */
    static PacketData[] read(IBoxPacketReader reader, int count) {
        PacketData[] packets = new PacketData[count];
        int n = 0;
        for (int i = 0; i < 50 && n < count; i++)
            n += reader.readPackets(packets, n, count - n);
        assertEquals(count, n);
        return packets;
    }

    @Test
    public void readsPacketsAndKeepsStatisticsAfterClose() {
        Box.send(DATA);
        Box.send(COMMAND);
        assertEquals(0, _reader.open(3000));
        assertEquals(IBoxPacketReader.Status.Started, _reader.getStatus());
        PacketData[] packets = read(_reader, 2);
        assertEquals(PacketData.Type.Data, packets[0].getType());
        assertEquals(PacketData.Status.OK, packets[0].getStatus());
        assertArrayEquals(new short[]{1, 2, 4, 8}, packets[0].getData());
        assertEquals(DATA.length, packets[0].getRaw().length);
        assertEquals(PacketData.Type.Command, packets[1].getType());
        assertArrayEquals(new short[]{0x10, 0x20}, packets[1].getData());
        // getActualSettings holds what detection found, including the filter and inversion types.
        BoxExchangeSettings.ReadSettingsEx found = _reader.getActualSettings().getReadSettingsEx();
        assertEquals(BoxExchangeSettings.FilterType.ThresholdFilter, found.getFilterType());
        assertEquals(BoxExchangeSettings.InvertionType.NotInverted, found.getInvertedType());

        _reader.close();
        assertEquals(IBoxPacketReader.Status.Stopped, _reader.getStatus());
        // Statistics outlive close. The bound counts both frames plus two bytes, the length of the
        // OK the box sends first in the exchange tests.
        assertTrue(_reader.getStatistics().getBytesCounter() >= 2 + DATA.length + COMMAND.length);
    }

    @Test
    public void checksLrcOnlyWhenSetUpTo() {
        int[] wrongLrc = DATA.clone();
        // Altering the seventh byte makes DATA a frame that the reader flags with LRC_ERROR below.
        wrongLrc[6] = 0x0e;
        // With true the bad frame is dropped and the command is the first packet; with false the
        // bad frame is returned with status LRC_ERROR. The current settings are passed back as
        // they are.
        _reader.setup(_reader.getActualSettings(), true);
        Box.send(wrongLrc);
        Box.send(COMMAND);
        assertEquals(0, _reader.open(3000));
        assertEquals(PacketData.Type.Command, read(_reader, 1)[0].getType());
        _reader.close();

        _reader.setup(_reader.getActualSettings(), false);
        Box.send(wrongLrc);
        assertEquals(0, _reader.open(3000));
        assertEquals(PacketData.Status.LRC_ERROR, read(_reader, 1)[0].getStatus());
        _reader.close();
    }

    @Test
    public void recordsTheExchange() throws Exception {
        File dir = _folder.getRoot();
        BoxExchangeSettings settings = _reader.getActualSettings();
        // The proxy sits between the reader and the Android exchange and records the calls and
        // samples in dir.
        _reader.setAudioExchange(new ProxyAudioExchange(dir, settings, new AndroidAudioExchange(settings, _am)));
        Box.send(DATA);
        assertEquals(0, _reader.open(3000));
        assertEquals(PacketData.Type.Data, read(_reader, 1)[0].getType());
        _reader.close();
        String log = "";
        // The log may lag close, so it is reread every 100 ms, for up to 2 s, until the stop entry
        // appears.
        for (int i = 0; i < 20 && !log.contains("stop("); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(new File(dir, "pae_001.log").toPath()), "US-ASCII");
        }
        // The 11025-short buffer is a quarter second at the logged 44100 Hz rate.
        String[] lines = {"powerOnTimeout: tone=0 init=1000", "read: rate=44100 one=1000 zero=2000 1-8-1",
                "init(INPUT, 11025)=true", "start(INPUT)", "read([11025],0,11025)=11025", "init(OUTPUT, ",
                "start(OUTPUT)", "write([", "stop("};
        for (String line : lines)
            assertTrue(line, log.contains(line));
        // Big-endian samples: the box's on the input, the power tone on the output's channel 0.
        assertTrue(contains(new File(dir, "pae_001.in.pcm"), 1, (short) -8000));
        assertTrue(contains(new File(dir, "pae_001.out.pcm"), 2, Short.MAX_VALUE));

        // A new proxy in the same folder takes the next number, pae_002, and creates its input
        // file at once, even with a null wrapped exchange.
        new ProxyAudioExchange(dir, settings, null);
        assertTrue(new File(dir, "pae_002.in.pcm").exists());
    }

    /**
     * Reads the file as big-endian shorts, ByteBuffer's default order, and checks every step-th
     * sample, so step 2 looks only at channel 0 of interleaved stereo.
     */
    private static boolean contains(File pcm, int step, short value) throws Exception {
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).asShortBuffer();
        for (int i = 0; i < samples.limit(); i += step)
            if (samples.get(i) == value)
                return true;
        return false;
    }

    @Test
    public void opensAgainAfterClose() {
        // Every cycle must open with 0, so close must leave nothing that blocks the next open.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, _reader.open(3000));
            _reader.close();
        }
    }
}
