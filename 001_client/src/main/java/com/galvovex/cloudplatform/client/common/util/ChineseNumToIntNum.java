package com.galvovex.cloudplatform.client.common.util;

/**
 * Reads numbers written in Chinese numerals, such as the round in a proof name (三校, 十二校).
 */
public class ChineseNumToIntNum {
    private static final String DIGITS = "零一二三四五六七八九";

    /**
     * Converts Chinese numerals to their value, e.g. "三" gives 3, "十二" gives 12, "一百零五"
     * gives 105; plain Arabic digits are read as they are. Returns -1 when the text is empty or
     * holds anything else.
     */
    public static int chineseNumToArabicNum(String chineseNum) {
        if (chineseNum == null) {
            return -1;
        }
        String s = chineseNum.trim();
        if (s.isEmpty()) {
            return -1;
        }
        // Pure digits use parseInt. Values above the int range throw and give -1.
        if (s.chars().allMatch(c -> c >= '0' && c <= '9')) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        // Example "一百零五": 一 sets number 1, 百 adds 100, 零 resets number, 五 leaves 5, so the result
        // is 105.
        long total = 0;   // completed 亿 and 万 groups
        long section = 0; // value below the current 万 group
        long number = 0;  // last digit read
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int digit = digitOf(c);
            if (digit >= 0) {
                number = digit;
                continue;
            }
            int unit = unitOf(c);
            if (unit < 0) {
                return -1;
            }
            if (unit < 10000) {
                // 十 without a digit before it means 一十, e.g. 十二
                if (number == 0) {
                    number = 1;
                }
                section += number * unit;
            } else {
                section += number;
                if (section == 0) {
                    // A bare 万 or 亿 counts as one of that unit.
                    section = 1;
                }
                if (unit == 100000000) {
                    // 亿 multiplies everything read so far. For example "一亿二千万" gives 1e8, then
                    // adds 2000 * 1e4, for 120000000.
                    total = (total + section) * unit;
                } else {
                    total += section * unit;
                }
                section = 0;
            }
            number = 0;
        }
        long result = total + section + number;
        // Totals are kept in long so values above Integer.MAX_VALUE can be caught and returned as
        // -1.
        return result > Integer.MAX_VALUE ? -1 : (int) result;
    }

    private static int digitOf(char c) {
        switch (c) {
            // 〇 and 两 are not in DIGITS; 零 is at index 0.
            case '〇':
                return 0;
            case '两':
                return 2;
            default:
                return DIGITS.indexOf(c);
        }
    }

    private static int unitOf(char c) {
        switch (c) {
            case '十':
                return 10;
            case '百':
                return 100;
            case '千':
                return 1000;
            case '万':
                return 10000;
            case '亿':
                return 100000000;
            default:
                return -1;
        }
    }
}
