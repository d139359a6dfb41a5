/*
 * Drives MainActivity's feeds against the live server. Quotes are added through TestHelp and then
 * read back through QuotesFragment: square paging and refresh, the friends filter, own quotes by
 * group, the evening reminder, like display and liking, and opening a profile. Every title carries
 * a per-test suffix, so quotes left by earlier runs on the same server cannot match. Several tests
 * reset the default time zone, the DataLog preferences or the toasts, and restore or clear them as
 * needed.
 */
package com.ralroren.kuots;

import static com.ralroren.kuots.MainActivityTest.feed;
import static com.ralroren.kuots.TestHelp.addQuote;
import static com.ralroren.kuots.TestHelp.loginAs;
import static com.ralroren.kuots.TestHelp.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Distinct per test instance, since JUnit creates a new instance for each test.
     */
    String run = "-" + System.nanoTime();
    MainActivity main;

    /** Opens the feeds as the given user, in the mode of the given menu item (0 square, 1 friends, 2 person). */
    QuotesFragment open(String user_id, int menuItem) {
        loginAs(user_id);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        titles(feed(main));
        // The menu item id goes straight to onOptionsItemSelected, so 0, 1 and 2 select square,
        // friends and person, and the fragment is replaced.
        shadowOf(main).clickMenuItem(menuItem);
        titles(feed(main));
        return feed(main);
    }

    static void scrollToEnd(QuotesFragment feed) {
        shadowOf(Looper.getMainLooper()).idle();
        // A scroll far past the end reaches the last card, which makes the feed load the next
        // page.
        feed.recyclerView.scrollBy(0, 1000000);
    }

    static void pullToRefresh(QuotesFragment feed) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls it as a swipe
        // gesture would. This depends on the support library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.swipe)).onRefresh();
    }

    static QuotesRecyclerViewAdapter.ViewHolder card(QuotesFragment feed, int position) {
        titles(feed);
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the card at that position has not been laid out.
        return (QuotesRecyclerViewAdapter.ViewHolder) feed.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24);
    }

    static int pixel(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(24, 24);
    }

    @Test
    public void theSquareListsPublicQuotesNewestFirstAndLoadsOlderPages() throws Exception {
        List<String> newestFirst = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Pages step by seconds: the oldest, the next nine and the newest quote each start a new second.
            if (i == 1 || i == 10) Thread.sleep(1010 - System.currentTimeMillis() % 1000);
            addQuote(i % 2 == 0 ? "alice" : "bob", "广场" + i + run, "", "1");
            newestFirst.add(0, "广场" + i + run);
        }
        // A private quote from the same run, which must not show in the square.
        addQuote("bob", "私密" + run, "", "0");
        QuotesFragment square = open("carol", 0);
        // The first page holds the ten newest; after scrolling, the oldest of the eleven follows
        // them.
        assertEquals(newestFirst.subList(0, 10), titles(square));
        scrollToEnd(square);
        assertEquals(newestFirst, titles(square).subList(0, 11));

        pullToRefresh(square);
        // A refresh starts again from the first page, and paging works the same afterwards.
        assertEquals(newestFirst.subList(0, 10), titles(square));
        scrollToEnd(square);
        assertEquals(newestFirst, titles(square).subList(0, 11));
    }

    @Test
    public void theFriendsFeedListsOnlyFriends() {
        addQuote("bob", "朋友" + run, "", "1");
        addQuote("carol", "路人" + run, "", "1");
        QuotesFragment friends = open("alice", 1);
        // Which owner counts as a friend of the viewer is decided by the server's data.
        assertEquals("friends", friends.mode);
        assertTrue(titles(friends).contains("朋友" + run));
        assertFalse(titles(friends).contains("路人" + run));
    }

    @Test
    public void myQuotesListOwnQuotesByGroup() {
        String travel = "旅行" + run, work = "工作" + run;
        addQuote("bob", "公开" + run, travel, "1");
        addQuote("bob", "私密" + run, work, "0");
        addQuote("alice", "别人" + run, travel, "1");
        // The group chooser reads the groups from the user_group set in UserLogged, so both groups
        // are stored there first.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserLogged", Context.MODE_PRIVATE).edit().putStringSet("user_group", Set.of(travel, work)).commit();
        QuotesFragment mine = open("bob", 2);
        // Both own quotes show, private included and newest first, while another user's quote in
        // the same group does not.
        assertEquals(List.of("私密" + run, "公开" + run), titles(mine).subList(0, 2));

        chooseGroup(mine, work);
        assertEquals(List.of("私密" + run), titles(mine));
        chooseGroup(mine, "全部");
        assertEquals(List.of("私密" + run, "公开" + run), titles(mine).subList(0, 2));
    }

    static void chooseGroup(QuotesFragment feed, String group) {
        feed.quotesGroup.performClick();
        // The chooser's view is a LinearLayout of TextViews; the one whose text equals the group
        // gets the click.
        LinearLayout groups = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (((TextView) groups.getChildAt(i)).getText().toString().equals(group)) groups.getChildAt(i).performClick();
        }
    }

    @Test
    public void theReminderShowsInTheEveningWithoutAQuoteOfToday() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The reminder shows in the evening only when today is not marked; in the morning it
            // does not show.
            assertTrue(reminds(20, false));
            assertFalse(reminds(20, true));
            assertFalse(reminds(10, false));
        } finally {
            // reminds changes the JVM's default time zone, so it is restored even if an assert
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Opens my quotes with the clock at the given hour, with or without today marked in DataLog. */
    boolean reminds(int hour, boolean postedToday) {
        long now = System.currentTimeMillis();
        // Picks a whole-hour zone in which the local hour is the wanted one. At UTC hour 5 with
        // hour 20: (20 - 5 + 36) % 24 - 12 = -9, and 5 - 9 gives 20 after wrapping. The + 36 keeps
        // the sum positive, and the result lies in -12..11.
        int offset = (int) ((hour - now / 3600000 % 24 + 36) % 24 - 12);
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
        RuntimeEnvironment.getApplication().getSharedPreferences("DataLog", Context.MODE_PRIVATE).edit().clear()
                .putBoolean(DateFormat.format("yyyy-MM-dd", now).toString(), postedToday).commit();
        // Cleared so that only a toast from this opening can count.
        ShadowToast.reset();
        titles(open("carol", 2));
        return "你今天尚未写下每言，快写一条吧".equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCardShowsDateLikesAndTheUsersOwnLike() throws Exception {
        addQuote("bob", "卡片" + run, "", "1");
        QuotesFragment square = open("alice", 0);
        QuotesCard card = square.Quoteslist.get(0);
        Map<String, Object> like = new HashMap<>();
        like.put("user_id", "bob");
        like.put("quote_id", card._id);
        // Another user likes the card after the feed has loaded, so the count shows 0 until a
        // refresh.
        TestHelp.post("likeQuotes", like);
        QuotesRecyclerViewAdapter.ViewHolder holder = card(square, 0);
        assertEquals(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis()).toString(), holder.textCalendar.getText().toString());
        assertEquals("0", holder.likeCount.getText().toString());
        pullToRefresh(square);
        holder = card(square, 0);
        assertEquals("卡片" + run, square.Quoteslist.get(0).quote_title);
        assertEquals("1", holder.likeCount.getText().toString());
        assertEquals(pixel(R.drawable.agree_button), pixel(holder.agreeButton));
        // The viewer has not liked the card, so the button keeps its unliked picture and stays
        // clickable.
        assertTrue(holder.agreeButton.isClickable());
    }

    @Test
    public void aLikeCountsOnceAndStaysLiked() throws Exception {
        addQuote("carol", "点赞" + run, "", "1");
        QuotesFragment square = open("alice", 0);
        QuotesRecyclerViewAdapter.ViewHolder holder = card(square, 0);
        ImageView agree = holder.agreeButton;
        TestHelp.offline(() -> {
            // An offline like fails. The count stays 0, the picture stays unliked, and the button
            // is made clickable again.
            agree.performClick();
            TestHelp.idleUntil(agree::isClickable);
        });
        assertEquals("0", holder.likeCount.getText().toString());
        assertEquals(pixel(R.drawable.agree_button), pixel(agree));

        holder.agreeButton.performClick();
        assertEquals("1", holder.likeCount.getText().toString());
        assertEquals(pixel(R.drawable.agreed_button), pixel(holder.agreeButton));
        // A successful like shows at once and disables the button.
        assertFalse(holder.agreeButton.isClickable());

        // Gives the server time to record the like before the refresh reads it back.
        Thread.sleep(500);
        pullToRefresh(square);
        holder = card(square, 0);
        assertEquals("点赞" + run, square.Quoteslist.get(0).quote_title);
        assertEquals("1", holder.likeCount.getText().toString());
        assertEquals(pixel(R.drawable.agreed_button), pixel(holder.agreeButton));
    }

    @Test
    public void aCardPictureOpensTheOwnersProfile() {
        addQuote("bob", "主页" + run, "", "1");
        QuotesFragment square = open("alice", 0);
        card(square, 0).pic.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The avatar extra is the owner's user_pic with https prepended; building ProfileActivity
        // with the same intent shows that profile.
        assertEquals("https://" + square.Quoteslist.get(0).user_pic, intent.getStringExtra("avatar"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("bob", profile.ownerID.getText().toString());
        assertTrue(profile.avatar.hasController());
    }
}
