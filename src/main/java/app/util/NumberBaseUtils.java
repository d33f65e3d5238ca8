/*
 * Converts a digit string to a decimal string: parseHexDigit maps each character to its value and
 * convertToDecimal weights it by a power of the base.
 */
package app.util;

public class NumberBaseUtils {
	/**
	 * 十六进制字符转成十进制
	 */
	public static int parseHexDigit(String hexItem) {
		int ret = 0;
		for (int i = 0; i < 10; ++i) {
			if (hexItem.equals(String.valueOf(i))) {
				ret = i;
			}
		}
		if (hexItem.equals("A") || hexItem.equals("a")) {
			ret = 10;
		}
		if (hexItem.equals("B") || hexItem.equals("b")) {
			ret = 11;
		}
		if (hexItem.equals("C") || hexItem.equals("c")) {
			ret = 12;
		}
		if (hexItem.equals("D") || hexItem.equals("d")) {
			ret = 13;
		}
		if (hexItem.equals("E") || hexItem.equals("e")) {
			ret = 14;
		}
		if (hexItem.equals("F") || hexItem.equals("f")) {
			ret = 15;
		}
		// Any string other than 0-9, a-f or A-F returns 0.
		return ret;
	}

	/**
	 * 进制转换
	 *
	 * @param br
	 *            十六进制字符串
	 * @param baseNum
	 *            进制数量
	 */
	public static String convertToDecimal(String br, int baseNum) {
		long result = 0;
		for (int index = 0; index < br.length(); index++) {
			// Each digit is multiplied by base^(position from the right), so "1F" in base 16 gives
			// 16 + 15 = 31; digits are not checked against the base.
			result += parseHexDigit(br.substring(index, index + 1))
					* Math.pow(baseNum, br.length() - index - 1);

		}
		return String.valueOf(result);
	}
}
