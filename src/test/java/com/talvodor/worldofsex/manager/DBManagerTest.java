/*
 * Tests DBManager's local country table on the app context. It covers level updates and counts,
 * the reset constructor, and lookups of names, ids and codes under the English and a Spanish
 * default locale.
 */
package com.talvodor.worldofsex.manager;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.model.CountryProfile;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DBManagerTest extends AppTestBase {

    @Test
    public void levelsCountsAndReset() {
        DBManager db = new DBManager(app);
        // The table is expected to hold at least 180 countries, all at level 0 at first, so
        // needToCheckServer starts true.
        int total = db.getAllCountriesForProfile().size();
        assertTrue(total >= 180);
        assertTrue(db.needToCheckServer());
        assertTrue(db.updateCountryLevel("1", 101));
        // An id that is not in the table, such as 99999, makes updateCountryLevel return false.
        assertFalse(db.updateCountryLevel("99999", 100));
        assertEquals(101, db.getCountryLevel("1"));
        assertEquals(1, db.getCountriesCount(101));
        assertEquals(total - 1, db.getCountriesCount(0));
        assertEquals(1, db.getAllMarkedCountries());
        // Once one country is marked, needToCheckServer turns false.
        assertFalse(db.needToCheckServer());
        db.close();
        // Opening with the second argument true is expected to clear every level, so a fresh
        // instance reads 0 again.
        new DBManager(app, true).close();
        db = new DBManager(app);
        assertEquals(0, db.getCountryLevel("1"));
        assertEquals(0, db.getAllMarkedCountries());
        db.close();
    }

    @Test
    public void namesFollowTheDeviceLanguageButAddressesMatchEnglish() {
        Locale before = Locale.getDefault();
        DBManager db = new DBManager(app);
        try {
            assertEquals("Afghanistan", db.getCountryName("1"));
            assertEquals("1", db.getCountryId("Afghanistan"));
            assertEquals("AF", db.getCountryCode("1"));
            // An unknown id gives an empty name rather than null.
            assertEquals("", db.getCountryName("99999"));
            // Under es-MX, names and the name-to-id lookup switch to Spanish, so the English name
            // no longer resolves. getCountryIdFromAddress still matches the English name.
            Locale.setDefault(new Locale("es", "MX"));
            assertEquals("Afganistán", db.getCountryName("1"));
            assertEquals("Afganistán", db.getCountryProfile("1").countryName);
            assertEquals("1", db.getCountryId("Afganistán"));
            assertEquals("", db.getCountryId("Afghanistan"));
            assertEquals("1", db.getCountryIdFromAddress("Afghanistan"));
            List<CountryProfile> list = db.getAllCountriesForProfile();
            // The profile list is expected to be sorted by the name in the current locale.
            for (int i = 1; i < list.size(); i++)
                assertTrue(list.get(i - 1).countryName.compareTo(list.get(i).countryName) <= 0);
        } finally {
            // Restored in finally so that tests run afterwards are not left under the Spanish
            // locale.
            Locale.setDefault(before);
            db.close();
        }
    }
}
