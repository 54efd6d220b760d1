/*
 * Checks that starting MainActivity in a fresh test shows the password setup dialog's title first.
 */
package net.welnevel.simpleclusterdiary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void firstStartAsksToSetUpAPassword() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.setup_a_password_title), dialogTitle());
    }
}
