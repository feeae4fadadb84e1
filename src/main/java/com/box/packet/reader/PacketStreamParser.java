/*
 * Splits a stream of byte values into frames: a 0x8b preamble, a length byte, a payload, then four
 * check bytes. Values queue in a linked buffer; processData appends and parses, poll only parses,
 * so a caller with no new input can still let stale frames time out. A three-state machine walks
 * the buffer and cuts each finished frame from its front, and its state persists between calls, so
 * one frame may span several reads.
 */
package com.box.packet.reader;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class PacketStreamParser
{
    /**
     * Frame layout: preamble at index 0, length byte at index 1, payload from index 2, then
     * CRCSize check bytes.
     */
    private static final int PreambleSize = 1;
    private static final int LengthOffset = PreambleSize;
    private static final int LengthSize = 1;
    private static final int CRCSize = 4;

    /**
     * High bit of the length byte marks a Data frame; when clear the frame is a Command.
     */
    private static int DataType = 0x80;
    private static short PreambleValue = 0x8b;

    private enum State
    {
        WaitPreamble,
        WaitLength,
        WaitEnd
    }

    private State _state = State.WaitPreamble;
    private List<Short> _buffer = new LinkedList<Short>();
    private int _maxPacketTimeoutInMs;
    private boolean _checkLRC;
    /**
     * Whole frame size and payload length of the frame being gathered, set once its length byte is
     * read.
     */
    private int _waitSize = 0;
    private int _length = 0;
    /**
     * Time the current preamble was found, not when it arrived; the frame timeout counts from
     * here.
     */
    private long _preambleTimeInMs = 0;
    private PacketData.Type _type;

    public PacketStreamParser(int maxPacketTimeoutInMs, boolean checkLRC)
    {
        _maxPacketTimeoutInMs = maxPacketTimeoutInMs;
        _checkLRC = checkLRC;
    }

    public Vector<PacketData> processData(short[] data, int offset, int length)
    {
        for (int i = offset, last = offset + length; i < last; i++)
        {
            _buffer.add(data[i]);
        }
        return parseStream();
    }

    public Vector<PacketData> poll()
    {
        return parseStream();
    }

    /**
     * Runs until the buffer is empty or more input is needed, and returns the packets completed in
     * this call, or null if none.
     */
    private Vector<PacketData> parseStream()
    {
        PacketData p;

        int res;
        Vector<PacketData> result = null;
        while (!_buffer.isEmpty())
        {
            switch (_state)
            {
                case WaitPreamble:
                    res = _buffer.indexOf(PreambleValue);
                    if (res >= 0)
                    {
                        _state = State.WaitLength;
                        _preambleTimeInMs = System.currentTimeMillis();
                        if (res != 0)
                        {
                            // Values before the preamble can never start a frame, so they are
                            // dropped.
                            _buffer.subList(0, res).clear();
                        }
                    }
                    else
                    {
                        _buffer.clear();
                        return result;
                    }
                    break;
                case WaitLength:
                    if (_buffer.size() < PreambleSize + LengthSize)
                    {
                        // After a timeout the loop goes on with the rest of the buffer instead of
                        // waiting for more input.
                        if (isTimeout())
                        {
                            break;
                        }
                        return result;
                    }
                    // Low seven bits plus one give a payload of 1 to 128 values; e.g. 0x83 gives
                    // 4, marks a Data frame, and makes the whole frame 1 + 1 + 4 + 4 = 10.
                    _length = (_buffer.get(PreambleSize) & 0x7f) + 1;
                    _waitSize = PreambleSize + LengthSize + _length + CRCSize;
                    _type = (_buffer.get(PreambleSize) & DataType) == DataType ? PacketData.Type.Data : PacketData.Type.Command;
                    _state = State.WaitEnd;
                    break;
                case WaitEnd:
                    if (_buffer.size() < _waitSize)
                    {
                        if (isTimeout())
                        {
                            break;
                        }
                        return result;
                    }
                    p = getPacket(_buffer, _length, _type);
                    if (p != null)
                    {
                        if (result == null)
                        {
                            result = new Vector<PacketData>();
                        }
                        result.add(p);
                        _buffer.subList(0, _waitSize).clear();
                    }
                    else
                    {
                        // Drops the bad frame's preamble, so the next pass looks for the next one.
                        _buffer.remove(0);
                    }
                    _state = State.WaitPreamble;
                    break;
            }
        }

        return result;
    }

    /**
     * True once more than the max packet time has passed since the preamble was found.
     */
    private boolean isTimeout()
    {
        if (System.currentTimeMillis() - _preambleTimeInMs > _maxPacketTimeoutInMs)
        {
            // The stale frame's preamble is dropped, so the search goes on past it.
            _buffer.remove(0);
            _state = State.WaitPreamble;
            return true;
        }
        return false;
    }

    /**
     * Returns null when a checked byte differs. Check bytes 1 to 3 must be 0x55 for both types;
     * for Data, byte 0 must equal the payload's LRC when LRC checking is on, otherwise a mismatch
     * only sets LRC_ERROR. Byte 0 of a Command frame is never compared.
     */
    private PacketData getPacket(List<Short> buffer, int length, PacketData.Type type)
    {
        short crc[] = calcCRC(buffer, LengthOffset + LengthSize, length, type);
        int last = PreambleSize + LengthSize + length;
        int i = type == PacketData.Type.Data && _checkLRC ? 0 : 1;
        for ( ; i < crc.length; i++)
        {
            // Only the low 8 bits of the expected byte are compared, since the LRC comes back
            // sign-extended.
            if ((crc[i] & 0xff) != buffer.get(last + i))
            {
                return null;
            }
        }

        return new PacketData(getArray(buffer, 0, last + CRCSize), _type,
                getArray(buffer, PreambleSize + LengthSize, length),
                type == PacketData.Type.Data && (crc[0] & 0xff) != buffer.get(last) ? PacketData.Status.LRC_ERROR : PacketData.Status.OK);
    }

    private short[] calcCRC(List<Short> buffer, int offset, int length, PacketData.Type type)
    {
        if (type == PacketData.Type.Command)
        {
            return new short[]{0x55, 0x55, 0x55, 0x55};
        }
        short[] data = getArray(buffer, offset, length);

        return new short[]{
                calculateLRC(data, 0, data.length),
                0x55, 0x55, 0x55
        };
    }

    /**
     * XOR of all values, e.g. 0x12 and 0x34 give 0x26; a result of 0x80 or more comes back
     * negative through the byte cast.
     */
    private static short calculateLRC(short[] data, int offset, int length)
    {
        byte checksum = 0;
        for (int i = 0; i < length; i++)
        {
            checksum = (byte) (data[i + offset] ^ checksum);
        }
        return checksum;
    }

    private short[] getArray(List<Short> buffer, int offset, int length)
    {
        short res[] = new short[length];
        for (int i = 0, j = offset; i < length; i++, j++)
        {
            res[i] = buffer.get(j);
        }
        return res;
    }
}
