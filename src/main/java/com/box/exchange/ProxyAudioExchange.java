/*
 * Sits between a caller and a real IAudioExchange, forwarding each call unchanged and returning
 * the wrapped result. Construction picks an unused file index, opens three streams and records the
 * settings. After that, each method logs its request, forwards it and logs the result, while read
 * and write copy samples into the .in.pcm and .out.pcm streams. Timestamps are milliseconds since
 * construction. A stream that failed to open stays null and its writes are skipped, the same as
 * after closeFiles().
 */
package com.box.exchange;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps another IAudioExchange. Every call and its result go to a text log, and all samples read
 * and written go to raw PCM files in the given directory. The first stop(mode) of either direction
 * closes all files, so nothing is recorded after that. Logging, recording and closing are
 * synchronized, as the exchange's threads call them at the same time.
 */
public class ProxyAudioExchange implements IAudioExchange {

    /**
     * The three files share one index, e.g. pae_001.in.pcm, pae_001.out.pcm and pae_001.log.
     */
    private File _input = null;
    private File _output = null;
    private File _log = null;
    /**
     * Streams are null when opening failed or after closeFiles(); every writer checks for null
     * while holding the object lock.
     */
    private DataOutputStream _inputStream;
    private DataOutputStream _outputStream;
    private DataOutputStream _logStream;
    /**
     * Construction time in ms; each log line carries the time elapsed since then.
     */
    private long _timeMark = 0;
    private BoxExchangeSettings _settings;
    private IAudioExchange _exchange;

    public ProxyAudioExchange(File directory, BoxExchangeSettings settings, IAudioExchange exchange)
    {
        _exchange = exchange;
        _settings = settings;
        _timeMark = System.currentTimeMillis();
        // Files must be opened before the settings lines below, because log() drops text while
        // _logStream is null.
        initFiles(directory);

        // Records the settings once, so a capture can be matched to the tone, rate and frame
        // format it used; both ends of the power-on frequency range are cast to int.
        log(String.format("powerOnTimeout: tone=%d init=%d", _settings.getCommonSettings().getToneTimeInMs(), _settings.getCommonSettings().getInitTimeoutInMs()));
        log(String.format("write: rate=%d power_freq=[%d, %d] baud=%d %d-%d-%d"
                , _settings.getWriteSettings().getSampleRateInHz(), (int)_settings.getCommonSettings().getPowerOnFreqOfToneInHz().first()
                                        , (int)_settings.getCommonSettings().getPowerOnFreqOfToneInHz().last()
                                        , _settings.getWriteSettings().getBaudRate()
                , _settings.getWriteSettings().getStartBitsCount()
                , _settings.getWriteSettings().getDataBitsCount()
                , _settings.getWriteSettings().getStopBitsCount()));

        log(String.format("read: rate=%d one=%d zero=%d %d-%d-%d"
                , _settings.getReadSettings().getSampleRateInHz(), (int)_settings.getReadSettings().getLogicOneFreqOfToneInHz()
                                        , (int)_settings.getReadSettings().getLogicZeroFreqOfToneInHz()
                , _settings.getReadSettings().getStartBitsCount()
                , _settings.getReadSettings().getDataBitsCount()
                , _settings.getReadSettings().getStopBitsCount()));
    }

    /**
     * Probes pae_001.in.pcm, pae_002.in.pcm and so on, taking the first index whose input file is
     * missing. The output and log names reuse that index without a check, and FileOutputStream
     * truncates them if they already exist.
     */
    private void initFiles(File directory)
    {
        int index = 0;
        while(true){
            index++;
            _input = new File(directory, String.format("pae_%03d.in.pcm", index));
            if( _input.exists() == false) break;
        }

        // Each stream is opened in its own try, so one failure leaves only that stream null while
        // the others still record.
        try {
            _input.createNewFile();
            OutputStream os = new FileOutputStream(_input);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            _inputStream = new DataOutputStream(bos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        _output = new File(directory, String.format("pae_%03d.out.pcm", index));
        try {
            _output.createNewFile();
            OutputStream os = new FileOutputStream(_output);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            _outputStream = new DataOutputStream(bos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        _log = new File(directory, String.format("pae_%03d.log", index));
        try {
            _log.createNewFile();
            OutputStream os = new FileOutputStream(_log);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            _logStream = new DataOutputStream(bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes each buffered stream before closing so pending samples and log lines reach the file,
     * then nulls the field so later calls and a second stop do nothing.
     */
    private synchronized void closeFiles()
    {
        if( _inputStream != null)
        {
            try {
                _inputStream.flush();
                _inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _inputStream = null;
        }
        if( _outputStream != null)
        {
            try {
                _outputStream.flush();
                _outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _outputStream = null;
        }

        if( _logStream != null)
        {
            try {
                _logStream.flush();
                _logStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _logStream = null;
        }
    }

    @Override
    public int getMinBufferSizeInShorts(int mode) {
        // Each forwarding method logs the request and then the result, so a call that throws or
        // never returns shows up as a request line with no result line.
        log(String.format("getMinBufferSizeInShorts(%s)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT"));
        int res = _exchange.getMinBufferSizeInShorts(mode);
        log(String.format("getMinBufferSizeInShorts(%s)=%d", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT", res));
        return res;
    }

    @Override
    public boolean init(int mode, int bufferSizeInShorts) {
        log(String.format("init(%s, %d)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT", bufferSizeInShorts));
        boolean res = _exchange.init(mode, bufferSizeInShorts);
        log(String.format("init(%s, %d)=%s", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT", bufferSizeInShorts, res ? "true" : "false"));
        return res;
    }

    @Override
    public boolean isInited(int mode) {
        log(String.format("isInited(%s)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT"));
        boolean res = _exchange.isInited(mode);
        log(String.format("isInited(%s)=%s", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT", res ? "true" : "false"));
        return res;
    }

    @Override
    public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Only audioData.length is logged here, not the data itself.
        log(String.format("read([%d],%d,%d)", audioData.length, offsetInShorts, sizeInShorts));
        int res = _exchange.read(audioData, offsetInShorts, sizeInShorts);
        log(String.format("read([%d],%d,%d)=%d",audioData.length, offsetInShorts, sizeInShorts, res));
        // Only the res shorts actually read are recorded; a zero or negative error code records
        // nothing.
        if( res > 0) logInput(audioData, offsetInShorts, res);
        return res;
    }

    @Override
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        log(String.format("write([%d],%d,%d)", audioData.length, offsetInShorts, sizeInShorts));
        // Output samples are recorded in full and before forwarding, whatever count the wrapped
        // write returns.
        logOutput(audioData, offsetInShorts, sizeInShorts);
        int res = _exchange.write(audioData, offsetInShorts, sizeInShorts);
        log(String.format("write([%d],%d,%d)=%d",audioData.length, offsetInShorts, sizeInShorts, res));
        return res;
    }

    @Override
    public void start(int mode) {
        log(String.format("start(%s)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT"));
        // start logs only the request, because the wrapped call returns nothing.
        _exchange.start(mode);
    }

    @Override
    public void stop(int mode) {
        log(String.format("stop(%s)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT"));
        _exchange.stop(mode);
        // Closing after the forward keeps the stop line in the log; later reads and writes still
        // forward but record nothing.
        closeFiles();
    }

    @Override
    public boolean isEnabled(int mode) {
        log(String.format("isEnabled(%s)", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT"));
        boolean res = _exchange.isEnabled(mode);
        log(String.format("isEnabled(%s)=%s", mode == IAudioExchange.INPUT ? "INPUT" : "OUTPUT", res ? "true" : "false"));
        return res;
    }

    @Override
    public synchronized void log(String data) {
        if( _logStream != null) {
            try {
                // Each line holds the elapsed ms padded to eight digits, a space, the text and
                // CRLF; writeBytes keeps only the low byte of each char.
                _logStream.writeBytes( String.format("%08d %s\r\n", System.currentTimeMillis() - _timeMark, data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes samples big-endian through DataOutputStream.writeShort and returns how many were
     * written, stopping at the first IOException; returns 0 once the stream is closed or was never
     * opened.
     */
    public synchronized int logInput(short[] audioData, int offsetInShorts, int sizeInShorts)
    {
        int i;
        if( _inputStream != null) {
            for (i = 0; i < sizeInShorts; i++) {
                try {
                    _inputStream.writeShort(audioData[offsetInShorts + i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return i;
        }
        return 0;
    }

    /**
     * Works like logInput for the output stream; write() calls it before the wrapped exchange sees
     * the data.
     */
    public synchronized int logOutput(short[] audioData, int offsetInShorts, int sizeInShorts)
    {
        int i;
        if( _outputStream != null) {
            for (i = 0; i < sizeInShorts; i++) {
                try {
                    _outputStream.writeShort(audioData[offsetInShorts + i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return i;
        }
        return 0;
    }
}
