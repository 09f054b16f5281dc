/*
 * Checks the Utils helpers: age from a dd/MM/yyyy birth date, message and chat timestamps,
 * milliseconds to midnight, the "disconnected" wording and its cut-offs, and auth error codes
 * mapped to strings.
 */
package com.talvodor.worldofsex.utils;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {
    /**
     * One minute in milliseconds, 60,000.
     */
    private static final long MIN = 60 * 1000L;

    /**
     * Moves today by daysFromToday, then back age years. With age 20 and one day, the birthday
     * falls tomorrow, so the expected age is 19.
     */
    private static String birth(int age, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        c.add(Calendar.YEAR, -age);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
    }

    @Test
    public void ageCountsFromTheBirthday() {
        GregorianCalendar cal = new GregorianCalendar();
        int thisYear = cal.get(Calendar.YEAR);
        int age = 20;
        while (cal.isLeapYear(thisYear - age) == cal.isLeapYear(thisYear)) age++;
        assertEquals(String.valueOf(age), Utils.getAge(birth(age, 0)));
        assertEquals(String.valueOf(age - 1), Utils.getAge(birth(age, 1)));
        // Blank input, null input and any input not in dd/MM/yyyy form each give "0".
        assertEquals("0", Utils.getAge("  "));
        assertEquals("0", Utils.getAge((String) null));
        assertEquals("0", Utils.getAge("1990-05-01"));
    }

    @Test
    public void datesShowTimeTodayAndDateBefore() {
        Calendar c = new GregorianCalendar(2020, Calendar.MARCH, 5, 14, 7);
        // A past date shows date and time for a message but only the date for a chat.
        assertEquals("05/03/2020 14:07", Utils.getDateForMessage(c.getTimeInMillis()));
        assertEquals("05/03/2020", Utils.getDateForChat(c.getTimeInMillis()));
        // DateUtils.isToday reads the Robolectric framework clock
        long today = ShadowSystem.currentTimeMillis();
        String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(today);
        // A time today shows only HH:mm in the default locale, for both messages and chats.
        assertEquals(now, Utils.getDateForMessage(today));
        assertEquals(now, Utils.getDateForChat(today));
        c = new GregorianCalendar(2020, Calendar.MARCH, 5, 23, 30);
        // 23:30 leaves 30 minutes, which is 1,800,000 ms, to midnight.
        assertEquals(30 * MIN, Utils.getTimeToMidnight(c.getTimeInMillis()));
    }

    @Test
    public void timeDisconnectedPicksUnitAndLimit() {
        long now = System.currentTimeMillis();
        String tooLong = app.getString(R.string.stDisconnectedTooLong);
        // A zero timestamp counts as disconnected too long.
        assertEquals(tooLong, Utils.getTimeDisconnected(app, 0));
        // Half a minute still reads as 1 minute. 5.5 minutes reads as 5, 150 minutes as 2 hours,
        // and 3 days plus an hour as 3 days.
        assertEquals("1 minute ago", Utils.getTimeDisconnected(app, now - MIN / 2));
        assertEquals("5 minutes ago", Utils.getTimeDisconnected(app, now - 5 * MIN - MIN / 2));
        assertEquals("2 hours ago", Utils.getTimeDisconnected(app, now - 150 * MIN));
        assertEquals("3 days ago", Utils.getTimeDisconnected(app, now - 3 * 24 * 60 * MIN - 60 * MIN));
        // 45 days reads as 1 month, while 100 days is past the limit and gives the too-long text.
        assertEquals("1 month ago", Utils.getTimeDisconnected(app, now - 45 * 24 * 60 * MIN));
        assertEquals(tooLong, Utils.getTimeDisconnected(app, now - 100 * 24 * 60 * MIN));
        // The too-long cut-off lies between 19 and 21 minutes, and a zero timestamp is past it.
        assertTrue(Utils.isOffLineTooLong(0));
        assertFalse(Utils.isOffLineTooLong(now - 19 * MIN));
        assertTrue(Utils.isOffLineTooLong(now - 21 * MIN));
    }

    @Test
    public void errorCodesMapToMessages() {
        assertEquals(app.getString(R.string.stEmailError), Utils.getErrorMessage(app, "ERROR_INVALID_EMAIL"));
        // Known codes map to their strings, with the weak-password one checked as literal English
        // text. Any other code gets stUnknown.
        assertEquals("The password needs at least 6 characters", Utils.getErrorMessage(app, "ERROR_WEAK_PASSWORD"));
        assertEquals(app.getString(R.string.stUserMismatch), Utils.getErrorMessage(app, "ERROR_USER_MISMATCH"));
        assertEquals(app.getString(R.string.stUnknown), Utils.getErrorMessage(app, "ERROR_SOMETHING_ELSE"));
    }
}
