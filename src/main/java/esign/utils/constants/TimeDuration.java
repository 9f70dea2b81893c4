/*
 * Holds an amount and a unit; time() turns them into an absolute moment at each call, so ten
 * minutes gives now plus 600000 ms.
 */
package esign.utils.constants;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** A span of time, such as the lifetime of a signed link. */
public class TimeDuration {

	private final long duration;
	private final TimeUnit unit;

	public TimeDuration(long duration, TimeUnit unit) {
		this.duration = duration;
		this.unit = unit;
	}

	/** The moment that lies this span from now. */
	public Date time() {
		return new Date(System.currentTimeMillis() + unit.toMillis(duration));
	}
}
