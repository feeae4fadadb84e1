/*
 * Holds one parsed frame: the raw values from preamble through check bytes, the payload alone,
 * whether the length byte marked it Data or Command, and whether its LRC matched. The arrays are
 * kept as given, not copied.
 */
package com.box.packet.reader;

public class PacketData
{
    public enum Status
    {
        OK,
        LRC_ERROR
    }

    public enum Type
    {
        Command,
        Data
    }

    private short[] _raw;
    private Type _type;
    private short _data[];
    private Status _status;

    public PacketData(short[] raw, Type type, short[] data, Status status)
    {
        _raw = raw;
        _type = type;
        _data = data;
        _status = status;
    }

    public short[] getRaw()
    {
        return _raw;
    }

    public Type getType()
    {
        return _type;
    }

    public short[] getData()
    {
        return _data;
    }

    public Status getStatus()
    {
        return _status;
    }
}
