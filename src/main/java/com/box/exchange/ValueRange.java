/*
 * Steps through first, then second, then further values spaced by second - first until last is
 * reached, where the value is clamped. The one-argument form yields last once.
 */
package com.box.exchange;

public class ValueRange {
	
	private float _first;
	private float _second;
	private float _last;
	
	private int _index;
	private float _value;

	public ValueRange(float last) {
		_first =_second = _last = last;
		
		_index = 0;
		
		_value = last;
	}

	public ValueRange(float first, float second, float last) {
		_first = first;
		_second = second;
		_last = last;
		
		_index = 0;
		
		_value = -1;
	}

	public void reset() {
		_index = 0;
		
		_value = -1;
	}
	
	/**
	 * Returns false only after last has been produced. For example, 0, 0.5, 2 yields 0, 0.5, 1,
	 * 1.5 and 2, then false until reset.
	 */
	public boolean next() {
		boolean result = true;
		if (_index == -1) {
			result = false;
		}
		else {
			if (_index == 0) {
				_value = _first;
			}
			else if (_index == 1) {
				_value = _second;
			}
			else {
				_value = _value + (_second - _first);
			}
			
			_index++;
			
			if (_value >= _last) {
				_value = _last;
				
				_index = -1;
			}
		}
		
		return result;
	}

	public float first() {
		return _first;
	}

	public float last() {
		return _last;
	}

	public float value() {
		return _value;
	}
	
	/**
	 * How many values next() yields from a reset. Example: 100, 300, 400 gives 3, the last one
	 * clamped to 400.
	 */
	public int count() {
		return (int)(_first == _second ? 1 : Math.ceil((_last - _first) / (_second - _first)) + 1);
	}
	
}
