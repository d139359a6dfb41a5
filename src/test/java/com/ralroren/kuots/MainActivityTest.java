/*
 * Covers MainActivity's routing by the UserLogged preferences. Without a login it opens
 * LoginActivity. With one it shows the square feed for the stored user. A logged flag set without
 * a server login leads back to login, and the person feed then clears the flag. The feed helper
 * commits pending fragment transactions before looking up the fragment, because MainActivity
 * commits its replace asynchronously.
 */
package com.ralroren.kuots;

import static com.ralroren.kuots.TestHelp.idleUntil;
import static com.ralroren.kuots.TestHelp.loginAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same preferences file that LoginActivity writes and MainActivity reads.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserLogged", Context.MODE_PRIVATE);

    static QuotesFragment feed(MainActivity main) {
        // MainActivity's commit is asynchronous, so pending transactions run before the content
        // fragment is looked up.
        main.getFragmentManager().executePendingTransactions();
        return (QuotesFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void assertOpened(Class<?> activity, Intent intent) {
        // Only the component's class name is compared.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void startOpensLoginUntilLoggedInThenTheSquareFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no logged flag, MainActivity starts LoginActivity and finishes.
        assertOpened(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());

        loginAs("alice");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        QuotesFragment feed = feed(main);
        assertEquals("square", feed.mode);
        assertEquals("alice", feed.user_id);
        // Shows the square feed loading for the logged-in user without the activity closing.
        TestHelp.titles(feed);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aGoneSessionLeadsToLoginAndMyQuotesLogOut() {
        // The flag is set without a login through the server, so the client sends no session
        // cookie for this user.
        prefs.edit().putString("user_id", "alice").putBoolean("logged", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed's request fails without a session and the activity closes on its own, while the
        // logged flag stays set.
        idleUntil(main::isFinishing);
        assertOpened(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(prefs.getBoolean("logged", false));

        shadowOf(main).clickMenuItem(2);
        assertEquals("person", feed(main).mode);
        // The person feed clears the logged flag before sending the user to login.
        idleUntil(() -> !prefs.getBoolean("logged", true));
        assertOpened(LoginActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theNewQuoteButtonOpensTheComposer() {
        loginAs("bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHelp.titles(feed(main));
        feed(main).addQuote.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertOpened(NewQuoteActivity.class, intent);
        // The composer receives the logged-in user's id as the user_id extra.
        assertEquals("bob", intent.getStringExtra("user_id"));
    }
}
