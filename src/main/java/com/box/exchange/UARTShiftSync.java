package com.box.exchange;

/**
 * Collects one frame: a true marker, then start bits that must be false, data bits least
 * significant first, and stop bits that must be true. Example: 1 start, 8 data and 1 stop need
 * 1+1+8+1 = 11 bits.
 */
public class UARTShiftSync {
    private int _dataBitsCount;
    private int _startBitsCount;
    private int _stopBitsCount;

    private boolean[] _bits;
    private int _bitsCount;

    public UARTShiftSync(int startBitsCount, int dataBitsCount, int stopBitsCount) {
        _dataBitsCount = dataBitsCount;
        _startBitsCount = startBitsCount;
        _stopBitsCount = stopBitsCount;

        _bits = new boolean[_startBitsCount + 1/*, the start bit of data uart word*/ + _dataBitsCount + _stopBitsCount];
        _bitsCount = 0;
    }

    public short processBit(boolean bit) {
    	short byteData = -1;

        // A false bit with nothing collected is dropped, so a frame always begins with true.
        if (!(_bitsCount == 0 && !bit)) {
            _bits[_bitsCount] = bit;

            _bitsCount++;

            if (_bitsCount >= _bits.length) {
                //The start bit of data uart word is '1'
                if (_bits[0] == true) {
                    int i = 1;

                    // Checking the start bits, they should be the 'zero' bits. If don't, losing the sync
                    while (i < _startBitsCount + 1 && i < _bitsCount) {
                        if (_bits[i]) {
                            shiftToPrestart();
                            return byteData;
                        }
                        
                        i++;
                    }

                    i += _dataBitsCount;

                    //Checking the stop bits, they should be the 'one' bits. If don't, losing the sync
                    while (i < _bitsCount) {
                        if (!_bits[i]) {
                            shiftToPrestart();
                            return byteData;
                        }
                        
                        i++;
                    }

                    //Forming the received byte
                    byteData = (short) (_bits[_startBitsCount + 1] ? 1 : 0);
                    for (i = 1; i < _dataBitsCount; i++) {
                        if (_bits[_startBitsCount + 1 + (i)]) {
                            byteData |= (short)(1 << i);
                        }
                    }

                    // When there is at least one stop bit, the last bit was just checked to be
                    // true, so it becomes the marker of the next frame.
                    _bits[0] = true;
                    _bitsCount = 1;
                }
                else {
                    shiftToPrestart();
                }
            }
        }
        
        return byteData;
    }
    
    /**
     * On a bad frame, drops the front bits up to the next true followed by false, which may start
     * the next frame. If there is none, only a trailing true is kept; otherwise the buffer is
     * emptied.
     */
    private void shiftToPrestart() {
        //Preparation to the next start
        int i = 1;
        while (i < _bitsCount - 1) {
            //First bit of the next word
            if (_bits[i] && !_bits[i + 1]) {
                break;
            }
            
            i++;
       }

        if (i == _bitsCount - 1) {
            if (_bits[_bitsCount-1])
            {
                _bits[0] = true;
                _bitsCount = 1;
            }
            else {
                _bitsCount = 0;
            }
        }
        else {
            _bitsCount -= i;
            System.arraycopy(_bits, i, _bits, 0, _bitsCount);
        }
    }
    
}
