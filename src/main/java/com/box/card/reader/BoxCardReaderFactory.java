/*
 * Creates a new AdaptiveBoxCardReader on each call, exposed only through IBoxCardReader.
 */
package com.box.card.reader;

public class BoxCardReaderFactory
{
    public static IBoxCardReader getBoxCardReader()
    {
        return new AdaptiveBoxCardReader();
    }
}
