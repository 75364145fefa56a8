/*
 * Holds six calendar fields as public ints and renders them as year-month-day hour:minute:second
 * without zero padding.
 */
package drarorix;

public final class DateTimeFields {
    public int year, month, day, hour, minute, second;
    
    public final String format() {
        return Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day)
        + " " + Integer.toString(hour) + ":" + Integer.toString(minute) + ":"
        + Integer.toString(second);
    }
}
