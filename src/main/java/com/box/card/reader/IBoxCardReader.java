/*
 * Defines a card reader session: configure with setup, start with read, poll status and collected
 * cards, and stop with endRead. Status moves through Stopped, Starting, Started and Stopping.
 */
package com.box.card.reader;

import android.media.AudioManager;

import com.box.exchange.BoxExchangeStatistics;
import com.box.exchange.ValueRange;

public interface IBoxCardReader
{
    enum Status
    {
        Stopped,
        Starting,
        Started,
        Stopping
    }

    void setup(ValueRange powerOnFreqOfToneInHz, int outBaudRate, float logicOneFreqOfToneInHz, int inSampleRateInHz);
    int read(int count, int powerOnTimeout, AudioManager am);
    void endRead();
    Status getStatus();
    int cardsRead();
    CardData getCardData(int ix);
    BoxExchangeStatistics getStatistics();
}
