/*
 * Shared test steps that drive the app against the stub server and wait for its answers. Each step
 * pumps the main looper through idleUntil until the step's own condition holds. loginAs goes
 * through the real LoginActivity. post, addQuote and titles send or read data through
 * SOAPConnection's shared client and QuotesFragment's fields. offline swaps that shared client for
 * the length of one step.
 */
package com.ralroren.kuots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.robolectric.Robolectric;

/** Steps the tests share: waiting for the stub server's answers, logging in, posting quotes. */
class TestHelp {
    /**
     * Runs queued main-looper tasks first and then checks the condition, so a result set by a
     * callback on that looper is seen in the same round. It makes 500 tries with 20 ms sleeps,
     * about ten seconds in all, before failing.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of letting the wait go on.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Logs in through LoginActivity; the stub's passwords are the id plus "-pass". */
    static void loginAs(String user_id) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.editUserId.setText(user_id);
        login.editPassword.setText(user_id + "-pass");
        login.loginButton.performClick();
        // Returns only once the activity has started finishing; a rejected login leaves it open,
        // so this ends in "timed out".
        idleUntil(login::isFinishing);
    }

    /** Posts one operation through SOAPConnection and returns the server's answer. */
    static String post(String operation, Map<String, Object> map) {
        // A one-element array lets the anonymous handler set the answer; it stays null until a
        // callback runs.
        final String[] answer = new String[1];
        SOAPConnection.client.post(null, "https://app-server.example//Quote_server.php", SOAPConnection.setSOAP(map, operation),
                "text/xml", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        answer[0] = SOAPConnection.getSOAP(res, operation);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // A failure also sets the answer, so the wait ends and the caller's
                        // assertion shows the reason.
                        answer[0] = "failed: " + t;
                    }
                });
        idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** Runs the step with the server out of reach: the app's one client goes through a closed port. */
    static void offline(Runnable step) {
        AsyncHttpClient online = SOAPConnection.client;
        // Only requests started while the swap is in place use this client.
        SOAPConnection.client = new AsyncHttpClient();
        SOAPConnection.client.setProxy("127.0.0.1", 1);
        // No retries and a one-second timeout make the failure come quickly.
        SOAPConnection.client.setMaxRetriesAndTimeout(0, 1000);
        try {
            step.run();
        } finally {
            // Restoring the client in finally keeps later tests online even if the step throws.
            SOAPConnection.client = online;
        }
    }

    static void addQuote(String user_id, String title, String remark, String quote_public) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("quote_img", "");
        map.put("quote_title", title);
        map.put("quote_signature", user_id);
        map.put("quote_detailURL", "");
        map.put("quote_remark", remark);
        map.put("quote_public", quote_public);
        // The quote is sent with no picture or detail link, and the owner's id serves as its
        // signature; any answer other than "1" fails the test.
        assertEquals("1", post("addQuote", map));
    }

    /** Waits for the fragment's load and returns the titles it lists. */
    static List<String> titles(QuotesFragment fragment) {
        // Waits until the fragment is no longer loading, then copies the titles in list order.
        idleUntil(() -> !fragment.LoadingMore);
        List<String> titles = new ArrayList<>();
        for (QuotesCard card : fragment.Quoteslist) titles.add(card.quote_title);
        return titles;
    }
}
