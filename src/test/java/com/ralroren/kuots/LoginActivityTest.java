/*
 * Checks LoginActivity against the live server: a rejected password leaves the screen open with
 * the error toast, and the right one saves the user and opens MainActivity.
 */
package com.ralroren.kuots;

import static com.ralroren.kuots.TestHelp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void aWrongPasswordStaysAndTheRightOneLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.editUserId.setText("bob");
        // A password that does not belong to this id, so the server rejects the login.
        login.editPassword.setText("alice-pass");
        login.loginButton.performClick();
        // The login answer arrives asynchronously, so the test waits for the toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A rejected login starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        login.editPassword.setText("bob-pass");
        login.loginButton.performClick();
        // After success the activity finishes itself once the preferences are written.
        idleUntil(login::isFinishing);
        SharedPreferences prefs = login.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
        assertEquals("bob", prefs.getString("user_id", ""));
        // The nickname is the text the server returned for this user.
        assertEquals("小波", prefs.getString("user_nickname", ""));
        assertTrue(prefs.getBoolean("logged", false));
        MainActivityTest.assertOpened(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }
}
