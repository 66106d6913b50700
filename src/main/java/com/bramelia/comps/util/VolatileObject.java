/*
 * Holds a value that expires a set number of seconds after it was last set or refreshed; get
 * clears it to null once that age is passed. set reports whether the value changed and, like
 * liveLonger, restarts the clock.
 */
package com.bramelia.comps.util;

import com.bramelia.comps.MedicalConstants;

import java.util.Objects;

public class VolatileObject<E> {
	private E _e;
	private int _sa;
	private long _birth;

	public VolatileObject(int secondsAlive) {
		this(null, secondsAlive);
	}

	public VolatileObject(E e, int secondsAlive) {
		_sa = secondsAlive;
		set(e);
	}

	public final boolean set(E e) {
		boolean ret = !Objects.equals(e, _e);
		_e = e;
		liveLonger();
		return ret;
	}

	public E get() {
		// Math.abs also expires the value when the clock jumps backwards by more than the limit.
		if (_e != null && Math.abs(System.currentTimeMillis() - _birth) > _sa * MedicalConstants.MS_IN_SEC)
			_e = null;

		return _e;
	}

	public E getAndDisevaporate() {
		// Refreshing before reading brings back a value whose time has passed but which no get has
		// cleared yet.
		liveLonger();
		return get();
	}

	public long getTime() { return _birth; }

	public void liveLonger() { _birth = System.currentTimeMillis(); }

	@Override
	public String toString() { return String.valueOf(_e); }
}
