package com.box.exchange;

/**
 * Interface for handling received data from BOX.
 * Handle operations like power on attempts, tone detection, etc.
 *
 */
public interface IAdaptiveBoxExchange {

    public enum Status
    {
        /**
         * Not initialized.
         * Idle.
         */
        Stopped,

        /**
         * Starting.
         * Attempts to power on box.
         */
        Starting,

        /**
         * Started.
         * Running.
         */
        Started,


        /**
         * Stopping.
         * Pending to stop.
         */
        Stopping,

        /**
         * Failed.
         */
        Error
    };

    /**
     * Result codes of power(). OK is zero and failures are negative: -15x for the input side and
     * -16x for the output side.
     */
    static final int OK = 0;
    static final int INIT_TIMEOUT = -101;
    static final int INVALID_IN_SETTINGS = -150;
    static final int IN_INIT_ERROR = -151;
    static final int INVALID_OUT_SETTINGS = -160;
    static final int OUT_INIT_ERROR = -161;

    /**
     * Returns one of the result codes above.
     */
    public int power(boolean on, int toneTimeout, IAudioExchange exchange);

    public Status getStatus();

    public int read(short[] buffer, int offset, int size);
    public int write(short[] buffer, int offset, int size);

    public BoxExchangeStatistics getStatistics();

    public BoxExchangeSettings getSettings();
}
