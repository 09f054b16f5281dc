/*
 * Checks how UserManager.updateUserApp turns a country level change into the user's rank, and
 * which gender branch it writes the user to. change applies a new and an old level with the user's
 * current gender and reads back the stored rank.
 */
package com.talvodor.worldofsex.manager;

import com.talvodor.worldofsex.AppTestBase;
import com.talvodor.worldofsex.model.UserApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UserManagerRankTest extends AppTestBase {

    int change(UserApp ua, int newLevel, int oldLevel) {
        UserManager.updateUserApp(app, ua, newLevel, oldLevel, ua.gender);
        idle();
        return ((Long) read("userapp/" + ua.uid + "/rank")).intValue();
    }

    @Test
    public void onlyMoreCountsAndRankNeverGoesBelowZero() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        // 0 to 101 adds one rank and sets orderRank to -1, while 0 to 100 adds nothing. 101 to 100
        // takes rank from 1 to 0, and 101 to 0 then keeps it at 0 instead of -1.
        assertEquals(1, change(ua, 101, 0));
        assertEquals(-1L, read("userapp/" + ua.uid + "/orderRank"));
        assertEquals(1, change(ua, 100, 0));
        assertEquals(0, change(ua, 100, 101));
        assertEquals(0, change(ua, 0, 101));
    }

    @Test
    public void genderBranchFollowsTheProfile() throws Exception {
        UserApp ua = signedInUser("ann@example.com", "Ann");
        ua.gender = 2;
        // The last argument is the previous gender. On the first call, 0 leads to a write at
        // gender/2. On the second, 2 moves the node from gender/2 to gender/1 with its rank of 1.
        UserManager.updateUserApp(app, ua, 101, 0, 0);
        idle();
        assertEquals(1L, read("gender/2/" + ua.uid + "/rank"));
        ua.gender = 1;
        UserManager.updateUserApp(app, ua, 0, 0, 2);
        idle();
        assertNull(read("gender/2/" + ua.uid));
        assertEquals(1L, read("gender/1/" + ua.uid + "/rank"));
    }
}
