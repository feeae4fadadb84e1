/*
 * Contract for a packet reader: configure it with the setters and setup, call open to power up and
 * start reading, drain parsed packets with readPackets, and call close to stop; Status names the
 * stages of that cycle.
 */
package com.box.packet.reader;

import android.media.AudioManager;

import com.box.exchange.BoxExchangeSettings;
import com.box.exchange.BoxExchangeStatistics;
import com.box.exchange.IAudioExchange;

public interface IBoxPacketReader
{
    enum Status
    {
        Stopped,
        Starting,
        Started,
        Stopping
    }

    void setAudioExchange(IAudioExchange audioExchange);

    void setAudioManager(AudioManager manager);

    void setup(BoxExchangeSettings settings, boolean checkLRC);

    int open(int powerOnTimeout);

    int close();

    Status getStatus();

    int readPackets(PacketData[] packets, int offset, int length);

    BoxExchangeStatistics getStatistics();
    BoxExchangeSettings getActualSettings();
}
