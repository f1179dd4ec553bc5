/*
 * Prorates hour targets to a given date, within its calendar month and within a service year
 * starting on 1 September, and decides whether recorded time lags behind. Recorded times and
 * expected values are in seconds, and targets arrive in minutes.
 */
package mg.rivo.mesvisites;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

final class GoalMath {
    /**
     * 50 × 3,600 = 180,000 seconds a month; the yearly value is twelve of those, 2,160,000.
     */
    static final long REFERENCE_MONTH_SECONDS = 50L * 3_600L;
    static final long REFERENCE_YEAR_SECONDS = REFERENCE_MONTH_SECONDS * 12L;

    private GoalMath() {
    }

    static LocalDate serviceYearStart(LocalDate date) {
        // For example, 2024-08-15 gives 2023-09-01, and 2024-09-02 gives 2024-09-01.
        int year = date.getMonthValue() >= 9 ? date.getYear() : date.getYear() - 1;
        return LocalDate.of(year, 9, 1);
    }

    static long expectedMonth(long monthlySeconds, LocalDate date) {
        // Counts only fully elapsed days, so the 1st expects zero. For 180,000 on the 16th of a
        // 30-day month: 180,000 × 15 / 30 = 90,000.
        return monthlySeconds * (date.getDayOfMonth() - 1L) / date.lengthOfMonth();
    }

    static long expectedYear(long yearlySeconds, LocalDate date) {
        long elapsedMonths = ChronoUnit.MONTHS.between(serviceYearStart(date), date.withDayOfMonth(1));
        // Elapsed months are scaled by the current month's length. On 15 November: 2 × 30 + 14 =
        // 74 days, and 2,160,000 × 74 / 360 = 444,000.
        long elapsedDays = elapsedMonths * date.lengthOfMonth() + date.getDayOfMonth() - 1L;
        return yearlySeconds * elapsedDays / (date.lengthOfMonth() * 12L);
    }

    /**
     * Returns true when any expected pace exceeds recorded time by at least 60 seconds. The fixed
     * reference pace is tested first, then the monthly target, then the annual target, which falls
     * back to twelve months when it is zero.
     */
    static boolean behind(long monthSeconds, long yearSeconds, long monthlyTargetMinutes,
                          long annualTargetMinutes, LocalDate date) {
        if (expectedMonth(REFERENCE_MONTH_SECONDS, date) - monthSeconds >= 60L
                || expectedYear(REFERENCE_YEAR_SECONDS, date) - yearSeconds >= 60L) {
            return true;
        }
        long annualTarget = annualTargetMinutes > 0L ? annualTargetMinutes : 12L * monthlyTargetMinutes;
        return (monthlyTargetMinutes > 0L
                && expectedMonth(monthlyTargetMinutes * 60L, date) - monthSeconds >= 60L)
                || (annualTarget > 0L
                && expectedYear(annualTarget * 60L, date) - yearSeconds >= 60L);
    }
}
