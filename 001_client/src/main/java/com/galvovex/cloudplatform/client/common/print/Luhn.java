/*
 * Computes the Luhn checksum over decimal digits: check validates a full number, and generate
 * returns the digit to append; e.g. generate("7992739871") is 3.
 */
package com.galvovex.cloudplatform.client.common.print;

public class Luhn {

	public static boolean check(final String numStr) {
		try {
			return checksum(numStr) % 10 == 0;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	private static int checksum(final String numStr) {
		int sum = 0;
		boolean alt = false;
		for (int i = numStr.length() - 1; i >= 0; i--, alt = !alt) {
			int n = Integer.parseInt(numStr.substring(i, i + 1));
			if (alt) {
				n *= 2;
				if (n > 9) {
					// Adds the two digits of a doubled value, e.g. 16 becomes 7.
					n = (n % 10) + 1;
				}
			}
			sum += n;
		}
		return sum;
	}

	public static int generate(String numStr) {
		int checksum = checksum(numStr + "0");
		return (checksum % 10 == 0) ? 0 : 10 - (checksum % 10);
	}
}
