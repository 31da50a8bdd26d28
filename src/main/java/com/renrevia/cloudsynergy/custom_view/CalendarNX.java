/*
 * Builds month pages of solar dates, and each entry works out its lunar date when it is created.
 * getCalendarList walks a GregorianCalendar day by day over whole weeks and hands each date to
 * NXmap. The NXmap constructor turns the date into a day count with dayNumber and subtracts the
 * count of the first lunar new year in the table. It then consumes whole lunar years and months
 * using the bit helpers over LUNAR_INFO, and toString gives the resulting lunar day name.
 */
package com.renrevia.cloudsynergy.custom_view;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Solar month pages with lunar day names. A page is whole weeks from Sunday to Saturday, so days of
 * the previous and next month fill the first and last rows.
 */
public class CalendarNX {

    /**
     * 农历数据 1899-2100，每年一个数：低4位是闰月（0无闰月），第5-16位从高到低是正月到十二月的大小
     * （1为30天，0为29天），第17位是闰月的大小。1899 is there only for the days before 1900-01-31
     * that the first page shows.
     */
    private static final int[] LUNAR_INFO = {
            0x0ab50,
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050-2059
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
            0x0d520                                                                                    // 2100
    };
    // 农历1899年正月初一是公历1899-02-10
    private static final int FIRST_YEAR = 1899;
    /**
     * Day count of lunar 1899's first day; NXmap counts offsets from here, so a date before it or
     * past the end of lunar 2100 falls outside the table.
     */
    private static final long FIRST_DAY = dayNumber(1899, 2, 10);

    private static final String[] TENS_PREFIXES = {"初", "十", "廿", "三"};
    private static final String[] NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * @param month 1-12
     */
    public List<NXmap> getCalendarList(int year, int month) {
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        // 星期日在第一列
        int lead = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds up to whole weeks: a 31-day month starting on Saturday needs (6 + 31 + 6) / 7 * 7
        // = 42 cells, and a 28-day February starting on Sunday needs exactly 28.
        int cells = (lead + days + 6) / 7 * 7;
        // Steps back to the Sunday that opens the first row; the calendar rolls into the previous
        // month and year as needed.
        calendar.add(Calendar.DAY_OF_MONTH, -lead);
        List<NXmap> list = new ArrayList<>(cells);
        for (int i = 0; i < cells; i++) {
            // Cells lead to lead + days - 1 are this month's days; the rest are padding from the
            // neighbouring months.
            list.add(new NXmap(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), i >= lead && i < lead + days));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    // 公历日期的连续日数（1970-01-01为0）
    private static long dayNumber(int y, int m, int d) {
        // Treats January and February as months 11 and 12 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (m <= 2) {
            y--;
        }
        // floorDiv keeps 400-year eras correct for years below 0.
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        // Day of the year counted from March 1, using 153 days per five months; e.g. January gives
        // (153 * 10 + 2) / 5 = 306.
        long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 1970-01-01 returns 0: y = 1969, era 4, yoe 369, doy 306, doe 135080, and 4 * 146097 +
        // 135080 - 719468 = 0.
        return era * 146097 + doe - 719468;
    }

    private static int leapMonth(int info) {
        return info & 0xf;
    }

    private static int monthDays(int info, int month) {
        // Month 1 tests bit 0x8000 and month 12 tests bit 0x10, so the months are read from the
        // highest of these bits downward.
        return (info & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int leapDays(int info) {
        // Zero when the year has no leap month, so yearDays can always add it.
        return leapMonth(info) == 0 ? 0 : ((info & 0x10000) != 0 ? 30 : 29);
    }

    /**
     * The twelve months plus any leap month, which is the lunar year's length in days.
     */
    private static int yearDays(int info) {
        int sum = leapDays(info);
        for (int m = 1; m <= 12; m++) {
            sum += monthDays(info, m);
        }
        return sum;
    }

    /**
     * One calendar cell: the solar date and whether it belongs to the shown month, plus the lunar
     * date worked out once in the constructor.
     */
    public static class NXmap {
        private final int sy, sm, sd;
        private final boolean thisMonth;
        // 农历年、月、日，是否闰月
        final int ly, lm, ld;
        final boolean leap;

        NXmap(int sy, int sm, int sd, boolean thisMonth) {
            this.sy = sy;
            this.sm = sm;
            this.sd = sd;
            this.thisMonth = thisMonth;
            // Days since the lunar new year of 1899; this must not be negative, and the year loop
            // must stop inside the table.
            long offset = dayNumber(sy, sm, sd) - FIRST_DAY;
            int year = FIRST_YEAR;
            int info = LUNAR_INFO[0];
            // Removes whole lunar years until the offset falls inside one; info then holds that
            // year's entry.
            while (offset >= yearDays(info)) {
                offset -= yearDays(info);
                year++;
                info = LUNAR_INFO[year - FIRST_YEAR];
            }
            int month = 1;
            boolean isLeap = false;
            // Walks the year's months in order, with the leap month taking its turn right after
            // its namesake; e.g. with leap month 4 the order is 1, 2, 3, 4, leap 4, 5 and so on.
            while (true) {
                int length = isLeap ? leapDays(info) : monthDays(info, month);
                if (offset < length) {
                    break;
                }
                offset -= length;
                // 闰月紧跟在同名的月之后
                if (!isLeap && month == leapMonth(info)) {
                    // The next turn is the leap copy; month is left unchanged, so lm reports the
                    // same number with leap set.
                    isLeap = true;
                } else {
                    isLeap = false;
                    month++;
                }
            }
            ly = year;
            lm = month;
            // The offset left over is zero-based within the month, so day 1 is offset 0.
            ld = (int) offset + 1;
            leap = isLeap;
        }

        public int getSy() {
            return sy;
        }

        public int getSm() {
            return sm;
        }

        public int getSd() {
            return sd;
        }

        public boolean isThisMonth() {
            return thisMonth;
        }

        /**
         * 农历日名称，如初一、十五、廿三、三十。
         */
        @Override
        public String toString() {
            // ld runs from 1 to 30; the three round days need their own names because the general
            // rule would index NUMBERS[-1] for them.
            switch (ld) {
                case 10:
                    return "初十";
                case 20:
                    return "二十";
                case 30:
                    return "三十";
                default:
                    // The tens digit picks the prefix and the ones digit the number: 5 gives 初五,
                    // 15 gives 十五 and 23 gives 廿三.
                    return TENS_PREFIXES[ld / 10] + NUMBERS[ld % 10 - 1];
            }
        }
    }
}
