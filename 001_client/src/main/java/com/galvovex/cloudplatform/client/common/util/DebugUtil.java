package com.galvovex.cloudplatform.client.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class DebugUtil {

	private static final Map<String, Boolean> outputFlagMap = new HashMap<>();

	private static boolean getFlag(String logKey) {
		Boolean flag = outputFlagMap.get(logKey);
		if (flag == null) {
			// Each key is read from system properties once and cached, so changing the property
			// later has no effect. The map is unsynchronized.
			flag = System.getProperty(logKey, "false").equals("true");
			outputFlagMap.put(logKey, flag);
		}
		return flag;
	}

	/**
	 * Log the information to console according to the flag.
	 *
	 * @param logKey Set the value of the properties parm named logKey for enable.
	 * @param message The information needs to display.
	 */
	public static void output(String logKey, Object message) {
		if (getFlag(logKey)) {
			System.out.println(message);
		}
	}

	/**
	 * Log the information to console according to the flag.
	 *
	 * @param logKey Set the value of the properties parm named logKey for enable.
	 * @param messages The array of information needs to display.
	 */
	public static void output(String logKey, Object... messages) {
		if (getFlag(logKey)) {
			for (Object msg : messages) {
				System.out.print(msg);
				// Every message, including the last, is followed by a comma.
				System.out.print(',');
			}
			System.out.println();
		}
	}

	/**
	 * Log the information to console according to the flag.
	 *
	 * @param logKey Set the value of the properties parm named logKey for enable.
	 * @param messageSupplier A supplier that supplies the information needs to display.
	 */
	public static void output(String logKey, Supplier<Object> messageSupplier) {
		if (getFlag(logKey)) {
			// The supplier only runs when output is enabled, so costly messages are never built
			// otherwise; an Object[] result prints like the varargs version.
			Object message = messageSupplier.get();
			if (message instanceof Object[]) {
				for (Object msg : (Object[]) message) {
					System.out.print(msg);
					System.out.print(',');
				}
				System.out.println();
			} else {
				System.out.println(message);
			}
		}
	}

	/**
	 * If the properties is set to enable output, returns the current time in
	 * milliseconds. Note that while the unit of time of the return value is a
	 * millisecond, the granularity of the value depends on the underlying
	 * operating system and may be larger. For example, many operating systems
	 * measure time in units of tens of milliseconds. Get the timer using
	 * endTiming(Long, String).
	 * 
	 * @param logKey Set the value of the properties parm named logKey for enable.
	 * @see System#currentTimeMillis()
	 */
	public static Long beginTiming(String logKey) {
		// Returns null when disabled, which makes endTiming a no-op.
		if (getFlag(logKey)) {
			return System.currentTimeMillis();
		}
		return null;
	}

	/**
	 * Gets the timer of the current object and log the information to console
	 * according to the flag.
	 *
	 * @param message The information needs to display.
	 * @see #beginTiming(String)
	 */
	public static void endTiming(Long startTime, String message) {
		if (startTime != null) {
			// The message is printed directly before the elapsed time, so it should end with its
			// own separator.
			System.out.println(message + (System.currentTimeMillis() - startTime) + " ms");
		}
	}
}
