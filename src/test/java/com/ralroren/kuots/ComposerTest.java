/*
 * Exercises NewQuoteActivity under Robolectric: the default card, the text dialog, preset, camera
 * and album backgrounds with cropping, the public switch, and sending. Dialog helpers press a
 * button on the newest AlertDialog and then idle the main looper, so the work the listener posts
 * has run before the asserts. The send test talks to the live server through TestHelp. It logs in,
 * compares what queryMyGroupQuotes returns, and checks the DataLog mark for today.
 */
package com.ralroren.kuots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a freshly set-up composer
     * unless it rebuilds one.
     */
    NewQuoteActivity composer = Robolectric.buildActivity(NewQuoteActivity.class).setup().get();

    /**
     * Always acts on the most recent dialog, so callers must open the right dialog just before
     * calling this.
     */
    AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * The top-left pixel of a decoded drawable serves as a fingerprint to tell which picture is
     * the base of the card.
     */
    int color(int drawable) {
        return BitmapFactory.decodeResource(composer.getResources(), drawable).getPixel(0, 0);
    }

    @Test
    public void opensWithTheDefaultCardOfToday() {
        assertEquals(1080, composer.now_img.getWidth());
        assertEquals(1080, composer.now_img.getHeight());
        // Pixel (5, 5) is taken from the default background, while the next check shows the card
        // is more than that background scaled to 1080.
        assertEquals(color(R.drawable.default_background), composer.now_img.getPixel(5, 5));
        assertFalse(composer.now_img.sameAs(Bitmap.createScaledBitmap(composer.background, 1080, 1080, true)));
        // Today's date in the default time zone, in the composer's label format.
        assertEquals(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis()).toString(), composer.textCalendar.getText().toString());
        assertEquals("公开", composer.textPublic.getText().toString());
    }

    /** Fills the text dialog and confirms it. */
    void type(String word, String sign, String note) {
        // The edit fields are used only after this click opens the text dialog.
        composer.textButton.performClick();
        composer.edt_word.setText(word);
        composer.edt_sign.setText(sign);
        composer.edt_note.setText(note);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void typedWordsAreDrawnAndBlankFieldsFallBack() {
        Bitmap before = composer.now_img;
        type("山高水长", "阿丽", "旅行");
        assertEquals("山高水长", composer.str_word);
        assertEquals("阿丽", composer.str_sign);
        assertEquals("旅行", composer.str_note);
        // sameAs compares pixels, so this shows the new words were drawn onto the card.
        assertFalse(composer.now_img.sameAs(before));
        // The image view holds the very same bitmap object, not a copy.
        assertSame(composer.now_img, ((android.graphics.drawable.BitmapDrawable) composer.imageView.getDrawable()).getBitmap());

        // Blank fields fall back to the composer's own default texts.
        type("", "", "");
        assertEquals("这一刻的感悟", composer.str_word);
        assertEquals("常用署名", composer.str_sign);
        assertEquals("每言闲谈", composer.str_note);
    }

    void pickPreset(int button) {
        composer.imageButton.performClick();
        // The neutral button of the picture dialog opens the preset chooser, whose buttons are
        // looked up in the newest dialog's view.
        click(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPresetBecomesTheBaseOfTheCard() {
        pickPreset(R.id.imageButton3);
        assertEquals(color(R.drawable.present_3), composer.now_img.getPixel(5, 5));
        pickPreset(R.id.imageButton5);
        // Choosing a second preset replaces the background itself, not just the card drawn from
        // it.
        assertEquals(color(R.drawable.present_5), composer.background.getPixel(0, 0));
        assertEquals(color(R.drawable.present_5), composer.now_img.getPixel(5, 5));
    }

    /** The crop's output, read from the MediaStore row, becomes the base of the card. */
    void cropBecomesTheBase(IntentForResult crop) throws Exception {
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Read before the result arrives, because handling it clears imageFilePath.
        Uri row = composer.imageFilePath;
        assertEquals(row, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The crop output is loaded from the same row before the result, so it can be compared
        // with the new background.
        Bitmap cropped = MediaStore.Images.Media.getBitmap(composer.getContentResolver(), row);
        Bitmap before = composer.now_img;
        shadowOf(composer).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertNull(composer.imageFilePath);
        assertTrue(composer.background.sameAs(cropped));
        assertFalse(composer.now_img.sameAs(before));
    }

    @Test
    public void aCameraPictureIsCroppedIntoTheBase() throws Exception {
        composer.imageButton.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        IntentForResult camera = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap before = composer.now_img;
        // A cancelled camera result starts no crop and leaves the card untouched.
        shadowOf(composer).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(composer).getNextStartedActivityForResult());
        assertSame(before, composer.now_img);

        shadowOf(composer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(composer).getNextStartedActivityForResult();
        // The crop runs on the file the camera wrote to, which is the composer's imageFilePath.
        assertEquals(composer.imageFilePath, crop.intent.getData());
        cropBecomesTheBase(crop);
    }

    @Test
    public void anAlbumPictureIsCroppedIntoTheBase() throws Exception {
        composer.imageButton.performClick();
        // The negative button picks from the album instead of the camera.
        click(DialogInterface.BUTTON_NEGATIVE);
        IntentForResult album = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals("android.intent.action.PICK", album.intent.getAction());
        // The uri only has to be passed through to the crop, so any content uri serves here.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(composer).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        cropBecomesTheBase(crop);
    }

    @Test
    public void visibilityCanBePrivateAndPublicAgain() {
        composer.settingButton.performClick();
        // Negative makes the card private and positive makes it public again, each with its label.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(composer.publicAvailable);
        assertEquals("非公开", composer.textPublic.getText().toString());
        composer.settingButton.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(composer.publicAvailable);
        assertEquals("公开", composer.textPublic.getText().toString());
    }

    /** Sends through the menu item 发送 and the WeChat choice, then waits for the composer to close. */
    void send(int wechatChoice) {
        // Runs pending main-looper work first, so the toolbar menu is in place before the action
        // is fired.
        shadowOf(Looper.getMainLooper()).idle();
        composer.toolbar.getMenu().performIdentifierAction(R.id.action_send, 0);
        click(wechatChoice);
        // Sending is asynchronous, so the helper waits until the composer finishes itself after
        // the upload.
        TestHelp.idleUntil(composer::isFinishing);
    }

    static JSONArray myQuotes(String group) {
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", "alice");
        // The time is in seconds, not milliseconds.
        map.put("time", System.currentTimeMillis() / 1000);
        map.put("quote_group", group);
        return JSON.parseArray(TestHelp.post("queryMyGroupQuotes", map));
    }

    @Test
    public void sendUploadsTheCardMarksTodayAndKeepsTheNote() throws Exception {
        TestHelp.loginAs("alice");
        // nanoTime makes the words and the note unique per run, so older quotes on a shared server
        // cannot match. The angle bracket and ampersand check that escaping in the envelope keeps
        // the title exact.
        String words = "<海&天> " + System.nanoTime(), note = "旅途" + System.nanoTime();
        // Rebuilt after loginAs so that the composer starts with the logged-in user.
        composer = Robolectric.buildActivity(NewQuoteActivity.class).setup().get();
        type(words, "阿丽", note);
        composer.settingButton.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        // While offline, the send fails with a toast and the composer stays open with its content,
        // so the next send retries the same card.
        TestHelp.offline(() -> {
            composer.toolbar.getMenu().performIdentifierAction(R.id.action_send, 0);
            click(DialogInterface.BUTTON_NEGATIVE);
            TestHelp.idleUntil(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(composer.isFinishing());
        send(DialogInterface.BUTTON_NEGATIVE);

        JSONArray sent = myQuotes(note);
        // Exactly one quote, because the note used as the group is unique to this run.
        assertEquals(1, sent.size());
        assertEquals(words, sent.getJSONObject(0).getString("quote_title"));
        assertEquals("阿丽", sent.getJSONObject(0).getString("quote_signature"));
        assertEquals("0", sent.getJSONObject(0).getString("quote_public"));
        // The stored image path has no scheme, so https is prepended before the uploaded picture
        // is downloaded.
        Bitmap picture = BitmapFactory.decodeStream(new URL("https://" + sent.getJSONObject(0).getString("quote_img")).openStream());
        assertEquals(1080, picture.getWidth());
        SharedPreferences dataLog = composer.getSharedPreferences("DataLog", Context.MODE_PRIVATE);
        // A successful send marks today's local date, as yyyy-MM-dd, in DataLog.
        assertTrue(dataLog.getBoolean(DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString(), false));

        composer = Robolectric.buildActivity(NewQuoteActivity.class).setup().get();
        composer.textButton.performClick();
        composer.edt_note.setText("旅途");
        // Typing a prefix of the earlier note offers that saved note as the single suggestion,
        // which loads asynchronously.
        TestHelp.idleUntil(() -> composer.edt_note.getAdapter().getCount() == 1);
        assertEquals(note, composer.edt_note.getAdapter().getItem(0));
        // Dismisses the dialog without applying it; the word is then set directly on the field.
        click(DialogInterface.BUTTON_NEGATIVE);
        composer.str_word = "朋友圈" + words;
        // The other two share choices also upload. The query lists newest first, so the later send
        // is at index 0.
        send(DialogInterface.BUTTON_POSITIVE);
        composer = Robolectric.buildActivity(NewQuoteActivity.class).setup().get();
        composer.str_word = "微信好友" + words;
        send(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("微信好友" + words, myQuotes("").getJSONObject(0).getString("quote_title"));
        assertEquals("朋友圈" + words, myQuotes("").getJSONObject(1).getString("quote_title"));
    }
}
