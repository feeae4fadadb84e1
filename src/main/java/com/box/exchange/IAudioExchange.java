package com.box.exchange;

public interface IAudioExchange {

    /**
     * Direction values passed as mode to the methods below.
     */
    static final int INPUT = 0;
    static final int OUTPUT = 1;

    /**
     * Negative values returned by read and write in place of a short count, so callers must check
     * the sign.
     */
    static final int ERROR_BAD_VALUE = -2;
    static final int ERROR_INVALID_OPERATION = -3;

    public boolean isInited(int mode);

    public int getMinBufferSizeInShorts(int mode);

    public boolean init(int mode, int bufferSizeInShorts);

    /**
     * Starts receiving or sending.
     */
    public void start(int mode);

    /**
     * Stops receiving or sending.
     */
    public void stop(int mode);

    /**
     * Check if audio exchange is running for direction.
     */
    public boolean isEnabled(int mode);

    /**
     * read shorts to the buffer
     * @return number of read shorts, or ERROR_INVALID_OPERATION, ERROR_BAD_VALUE
     */
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    /**
     * write shorts from the buffer
     * @return number of written shorts, or ERROR_INVALID_OPERATION, ERROR_BAD_VALUE
     */
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    public void log(String data);
}
