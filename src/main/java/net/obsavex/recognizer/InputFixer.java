/*
 * Normalizes raw text input according to an XBRL concept's type. Numeric concepts get their value
 * trimmed. Date and dateTime concepts, except gYear, are rewritten to yyyy-MM-dd. Date fixing runs
 * splitDateParts, then formatDateString with end-of-period completion, then isValidDate. If no
 * valid date comes out of those steps, the original text is kept. Chinese date markers and other
 * separators become '-', and Chinese numerals are turned into digits in longer strings.
 */
package net.obsavex.recognizer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.xmlmind.util.ArrayUtil;

/**
 * 校正文件输入
 * 
 */
public class InputFixer {
	/**
	 * Returns null instead of throwing for blank or unparseable text, so a non-null result doubles
	 * as a numeric check.
	 */
	public static BigDecimal decimalValueOf(String s) {
		if (StringUtils.isBlank(s))
			return null;
		try {
			return new BigDecimal(s);
		} catch (Exception e) {
		}
		return null;
	}

	static public String filterValue(XbrlConcept concept, String value) {
		if (concept == null)
			return value;
		if (StringUtils.isEmpty(value))
			return value;
		// isDate is only considered for non-numeric concepts, and gYear is excluded even when the
		// concept also counts as a date type.
		boolean isDate = false, numeric = concept.isSimpleNumeric();
		if (!numeric) {
			isDate = !concept.isTypeOf(ConceptType.GYearItem) && (concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
		}

		if (numeric) {
			// Numeric values come back trimmed whether or not they parse as a decimal.
			value = value.trim();
			if (decimalValueOf(value) != null)
				return value;
		} else if (isDate) {
			value = value.trim();
			return fixDateValue(value);
		}
		return value;
	}

	/**
	 * A row's position in the list is the digit it stands for. Each row lists the Chinese numeral
	 * forms of that digit, and the zero row also holds the letter O and a circle sign.
	 */
	private static List<String[]> digitVariants = new ArrayList<String[]>();
	static {
		 digitVariants.add(new String[] {"零", "O", "○"});
	        digitVariants.add(new String[] {"一", "壹"});
	        digitVariants.add(new String[] {"二", "贰"});
	        digitVariants.add(new String[] {"三", "叁"});
	        digitVariants.add(new String[] {"四", "肆"});
	        digitVariants.add(new String[] {"五", "伍"});
	        digitVariants.add(new String[] {"六", "陆"});
	        digitVariants.add(new String[] {"七", "柒"});
	        digitVariants.add(new String[] {"八", "捌"});
	        digitVariants.add(new String[] {"九", "玖"});
	}
	/**
	 * Prepends zeros up to length n and leaves longer strings unchanged, e.g. padLeft("3", 2)
	 * gives "03" and padLeft("2019", 2) gives "2019".
	 */
	private static String padLeft(String s, int n) {
		int len = n - s.length();
		String ret = s;
		while (len > 0) {
			ret = "0" + ret;
			--len;
		}
		return ret;
	}

	/**
	 * Returns the digit 0-9 for a single-character numeral found in digitVariants, or -1 when it
	 * is not listed.
	 */
	static int findDigitIndex(String s) {
		for (int idx = 0; idx < digitVariants.size(); ++idx) {
			String[] ss = digitVariants.get(idx);
			for (String val : ss) {
				if (val.equals(s))
					return idx;
			}
		}
		return -1;
	}

	static int parseIntOrMinusOne(String s) {
		try {
			return Integer.valueOf(s);
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Splits date text into year, month and day parts, padded to 4, 2 and 2 digits. The result can
	 * have fewer than three parts (year only, or year and month), and formatDateString completes
	 * those.
	 */
	static String[] splitDateParts(String value) {
		// Year and month markers, '.', '/' and the fullwidth dash become '-', while day markers
		// and spaces are dropped. For example, "2019年3月5日" becomes "2019-3-5".
		String raw = value.replace("年", "-").replace("月", "-").replace("日", "").replace("号", "").replace(".", "-").replace("－", "-").replace("/", "-").replace(" ", "").trim();
		String[] dtText;
		String rem = "";
		// Only strings longer than 10 characters get the character-by-character cleanup. For
		// example, "2019-03-05ab" becomes "2019-03-05".
		if (raw.length() > 10) {
			StringBuilder sb = new StringBuilder(raw);
			// The loop walks backwards so that deleteCharAt never shifts characters that are still
			// to be visited.
			for (int i = sb.length() - 1; i > -1; --i) {
				char c = sb.charAt(i);
				// 保留数字和分隔符，中文数字转为阿拉伯数字，其余字符删除
				if ((c >= '0' && c <= '9') || c == '-')
					continue;
				String s = String.valueOf(c);
				int idx = findDigitIndex(s);
				if (idx != -1) {
					sb.setCharAt(i, Integer.toString(idx).charAt(0));
				} else
					sb.deleteCharAt(i);
			}
			raw = sb.toString();
		}

		dtText = StringUtils.split(raw, '-');
		// A compact 8-digit form is cut by position: "20190305" gives ["2019", "03", "05"].
		if (dtText.length == 1 && raw.length() == 8) {
			dtText = new String[] { raw.substring(0, 4), raw.substring(4, 6), raw.substring(6) };
		} else if (dtText.length < 3) {
			if (dtText.length == 1) {
				String s = dtText[0];
				// For a single part longer than four characters, the first four are the year and
				// the rest goes to rem, from which the month and day are inferred.
				if (s.length() > 4) {
					dtText[0] = s.substring(0, 4);
					rem = s.substring(4);
				}
				if (rem.length() > 0) {
					String tmp = rem.substring(0, 1);
					int idx = parseIntOrMinusOne(tmp);
					// A first digit of 2 to 9 cannot start a two-digit month, so it is taken
					// alone. For example, rem "35" gives month "03" and leaves "5".
					if (idx >= 2) {
						dtText = (String[]) ArrayUtil.append(dtText, padLeft(tmp, 2));
						rem = rem.substring(1);
					} else if (idx != -1) {
						tmp = rem.substring(0, Math.min(2, rem.length()));
						if (parseIntOrMinusOne(tmp) <= 12) {
							dtText = (String[]) ArrayUtil.append(dtText, padLeft(tmp, 2));
							rem = rem.substring(tmp.length());
						} else {
							dtText = (String[]) ArrayUtil.append(dtText, padLeft(tmp = rem.substring(0, 1), 2));
							rem = rem.substring(1);
						}
					}
					// One or two leftover characters become the day. For example, "2019115" gives
					// ["2019", "11", "05"].
					if (dtText.length == 2 && rem.length() > 0 && rem.length() <= 2)
						dtText = (String[]) ArrayUtil.append(dtText, padLeft(rem, 2));
				}
			}
		}

		// Results that do not have exactly three parts are still padded (year to 4, others to 2)
		// and returned as they are.
		if (dtText.length != 3) {
			for (int i = 0; i < dtText.length; ++i) {
				dtText[i] = padLeft(dtText[i], i == 0 ? 4 : 2);
			}
			return dtText;
		}

		dtText[0] = padLeft(dtText[0], 4);
		dtText[1] = padLeft(dtText[1], 2);
		dtText[2] = padLeft(dtText[2], 2);
		return dtText;
	}

	private static String[] concatArrays(String[] s1, String[] s2) {
		if (s1 == null)
			return s2;
		if (s2 == null)
			return s1;
		String[] a = new String[s1.length + s2.length];
		System.arraycopy(s1, 0, a, 0, s1.length);
		System.arraycopy(s2, 0, a, s1.length, s2.length);
		return a;
	}

	/**
	 * Completes partial dates to the start of the period (January 1, or the 1st of the month) or
	 * to its end (December 31, or the month's last day). Returns "" unless exactly three parts
	 * result.
	 */
	static String formatDateString(String[] dt, boolean begin) {
		if (begin) {
			if (dt.length == 1) // 年
			{
				dt = concatArrays(dt, new String[] { "01", "01" });
			} else if (dt.length == 2) // 年月
			{
				dt = (String[]) ArrayUtil.append(dt, "01");
			}
		} else {
			if (dt.length == 1) {
				dt = concatArrays(dt, new String[] { "12", "31" });
			} else if (dt.length == 2) {
				// For example, ["2020", "02"] with begin false gives "2020-02-29", since 2020 is a
				// leap year. A month that is not a number falls to the default and gets 31.
				int month = parseIntOrMinusOne(dt[1]);
				switch (month) {
				case 2:
					dt = (String[]) ArrayUtil.append(dt, DateTime.isLeapYear(parseIntOrMinusOne(dt[0])) ? "29" : "28");
					break;
				case 4:
				case 6:
				case 9:
				case 11:
					dt = (String[]) ArrayUtil.append(dt, "30");
					break;
				default:
					dt = (String[]) ArrayUtil.append(dt, "31");
					break;
				}
			}
		}
		if (dt.length == 3) {
			return new StringBuilder().append(dt[0]).append('-').append(dt[1]).append('-').append(dt[2]).toString();
		}
		return "";
	}

	/**
	 * A date counts as valid only if Date.parseDate accepts the text without throwing.
	 */
	static boolean isValidDate(String s) {
		try {
			Date.parseDate(s);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 
	 * @param data
	 *            原值
	 * @return 校正后的值
	 */
	public static String fixDateValue(String data) {
		// Always completes dates to the end of the period. For example, "2019年6月" becomes
		// "2019-6-", splits to ["2019", "06"], and yields "2019-06-30".
		String val = formatDateString(splitDateParts(data), false);
		// Returns the untouched input instead of an empty or invalid date string.
		if (StringUtils.isEmpty(val) || !isValidDate(val))
			val = data;
		return val;
	}

}
