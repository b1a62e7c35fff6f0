/*
 * Holds an instant as a count of 100-nanosecond ticks since the Unix epoch, and converts it from
 * and to milliseconds, seconds, packed DOS date-time values and Windows FILETIME values. The DOS
 * conversions go through a Calendar in the default time zone, so DOS values are read and written
 * as local times.
 */
package com.norvovik.archivetools;

import java.util.Calendar;
import java.util.Date;

public class Time {

	// times are stored as 100-nanosecond ticks since 1 January 1970 UTC

	private final long ticks;

	private Time(long value) {
		this.ticks = value;
	}

	public static Time ofMillis(long millis) {
		return new Time(millis * 10000);
	}

	public static Time ofSeconds(long seconds) {
		return new Time(seconds * 10000 * 1000);
	}

	public static Time ofDosDate(int dosTime) {
		return ofMillis(dosToMillis(dosTime));
	}

	public static Time ofDosDateTime(int time, int date) {
		return ofMillis(dosDateTimeToMillis(time, date));
	}

	/**
	 * DOS times only hold even seconds. refinedSeconds adds back the lost second and
	 * remainderTicks adds sub-second precision; for example, 12:00:34 with refinedSeconds and
	 * 5000000 ticks gives 12:00:35.5.
	 */
	public static Time ofDosTimeRefined(int dosTime, boolean refinedSeconds,
			int remainderTicks) {
		long ticks = dosToMillis(dosTime) * 10000;
		if (refinedSeconds)
			ticks += 10000 * 1000;
		ticks += remainderTicks;
		return new Time(ticks);
	}

	public static Time ofFileTime(long fileTime) {
		// FILETIME counts 100-nanosecond ticks since 1 January 1601 UTC;
		// the constant is the number of such ticks up to 1 January 1970
		return new Time(fileTime - 116444736000000000L);
	}

	private static long dosToMillis(int dos) {
		return dosDateTimeToMillis(dos & 0xffff, dos >>> 16 & 0xffff);
	}

	private static long dosDateTimeToMillis(int dosTime, int dosDate) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, (dosDate >>> 9) + 1980);
		c.set(Calendar.MONTH, (dosDate >>> 5 & 0xf) - 1);
		c.set(Calendar.DAY_OF_MONTH, (dosDate & 0x1f));
		c.set(Calendar.HOUR_OF_DAY, dosTime >>> 11 & 0x1f);
		c.set(Calendar.MINUTE, dosTime >>> 5 & 0x3F);
		c.set(Calendar.SECOND, (dosTime & 0x1f) * 2);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public long toMillis() {
		return ticks / 10000;
	}

	public long seconds() {
		return ticks / (10000 * 1000);
	}

	public int toDosDateTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(toMillis());
		int year = c.get(Calendar.YEAR);
		// DOS months start at 1, Calendar months at 0
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Halving drops odd seconds, so 35 s is stored as 17 and reads back as 34 s.
		int doubleSecond = c.get(Calendar.SECOND) / 2;
		return (year - 1980) << 25 | month << 21 | day << 16 | hour << 11
				| minute << 5 | doubleSecond;
	}

	public long toFileTime() {
		return ticks + 116444736000000000L;
	}

	@Override
	public String toString() {
		return new Date(toMillis()).toString();
	}
}
