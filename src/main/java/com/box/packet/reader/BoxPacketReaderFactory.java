/*
 * Hands out a new BoxPacketReader as an IBoxPacketReader on each call.
 */
package com.box.packet.reader;

public class BoxPacketReaderFactory
{
    public static IBoxPacketReader getBoxPacketReader()
    {
        return new BoxPacketReader();
    }
}
