/*
 * Builds a square quote card (a background picture with the quote, signature and note drawn over
 * it), uploads it, and can also share a watermarked copy through the WeChat SDK. onCreate wires
 * three floating buttons to dialogs that change the visibility flag, the background (camera, album
 * or one of twenty bundled pictures) and the text fields. Each change ends in update_img, which
 * redraws now_img from the shared background bitmap and the str_word, str_sign and str_note
 * fields. Camera and album results first pass through a 1:1 crop whose output is written to
 * imageFilePath, and onActivityResult then loads that file into background. The send menu item
 * stores the share target in Wechat and calls Send, which posts the card as a SOAP request and, on
 * success, shares the copy and closes the activity.
 */
package com.ralroren.kuots;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melnykov.fab.FloatingActionButton;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class NewQuoteActivity extends ActionBarActivity {

    public Toolbar toolbar;
    public ImageView imageView;
    public EditText editWords;
    public TextView textCalendar;
    public TextView textPublic;
    public FloatingActionButton textButton;
    public FloatingActionButton imageButton;
    public FloatingActionButton settingButton;
    /**
     * Content Uri of an empty MediaStore image entry, created just before the camera or album is
     * opened; the camera and the crop step write into it, and it is reset to null once the cropped
     * bitmap has been read.
     */
    public Uri imageFilePath=null;
    /**
     * Latest 1080x1080 composite produced by update_img; Send uploads it and watermarks it for
     * sharing.
     */
    public Bitmap now_img=null;

    /**
     * Request codes that onActivityResult uses to tell camera, album and crop results apart.
     */
    public final int TAKE_PHOTO=0x2000;
    public final int CHOOSE_PHOTO=0x2001;
    public final int CROP_PHOTO=0x2002;

    /**
     * Views of the most recently opened text dialog, reassigned each time that dialog is built and
     * read only by its confirm button.
     */
    public EditText edt_word;
    public EditText edt_sign;
    public AutoCompleteTextView edt_note;

    /**
     * Read from the "UserLogged" preferences in onCreate; an empty string is used when no id is
     * stored, and it is sent as-is.
     */
    public String user_id;
    public String user_nickname;
    /**
     * Current card text, kept between dialog openings so each new text dialog starts prefilled
     * with the last confirmed values.
     */
    public String str_word;
    public String str_sign;
    public String str_note;

    /**
     * Set while an upload runs, so later sends from this activity instance are ignored until it
     * fails.
     */
    public boolean Sending=false;
    /**
     * Chosen in the settings dialog and sent as "1" or "0" in the quote_public field.
     */
    public boolean publicAvailable=true;

    /**
     * Share target for the next send: 0 means no sharing, 1 the WXSceneTimeline scene and 2 the
     * WXSceneSession scene; it is set by the send menu dialog before Send runs.
     */
    public int Wechat=0;

    /**
     * Source picture for update_img, kept apart from the view's image so that redrawing starts
     * from the bare picture rather than from a composite that already has text on it.
     */
    public Bitmap background=null;

    /**
     * SDK handle created in onCreate and used by the success callback in Send.
     */
    public IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_quote);

        // The API object is created and registered here, before any sendReq call that Send may
        // make.
        api = WXAPIFactory.createWXAPI(NewQuoteActivity.this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");


        // Local, and captured by the text button listener below, which reads the saved user_group
        // set from it.
        SharedPreferences preferences = getSharedPreferences("UserLogged", MODE_PRIVATE);

        user_id=preferences.getString("user_id","");
        user_nickname=preferences.getString("user_nickname","常用署名");
        // Starting text, so the first render at the end of onCreate already has a quote, a
        // signature and a note to draw.
        str_word="这一刻的感悟";
        str_note="每日闲谈";
        str_sign=user_nickname;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageView = (ImageView) findViewById(R.id.imageView);
        editWords = (EditText) findViewById(R.id.editWords);
        textButton = (FloatingActionButton) findViewById(R.id.text_fab);
        imageButton = (FloatingActionButton) findViewById(R.id.image_fab);
        settingButton = (FloatingActionButton) findViewById(R.id.setting_fab);
        textCalendar = (TextView) findViewById(R.id.textCalendar);
        textPublic = (TextView) findViewById(R.id.textPublic);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(5.0f);
        }

        // With translucent status and navigation bars, the window content extends under the status
        // bar, so the toolbar gets top padding equal to that bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);


            // Stays 0 when the system dimension is not found, and in that case the toolbar gets no
            // extra padding.
            int statusBarHeight = 0;
            //获取status_bar_height资源的ID
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                //根据资源ID获取响应的尺寸值
                statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            }
            Log.i("statusBarHeight",""+statusBarHeight);
            toolbar.setPadding(0,statusBarHeight,0,0);


        }

        // First render; background is still null here, so update_img takes the image that the
        // layout put in imageView.
        update_img();

        // Shows today's date in the yyyy年MM月dd日 pattern, for example 2020年03月05日 under that
        // pattern.
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTimeInMillis(System.currentTimeMillis());
        String calendarDate = DateFormat.format("yyyy年MM月dd日", cal)
                .toString();
        textCalendar.setText(calendarDate);

        // Only flips publicAvailable and its label; nothing is sent until Send reads the flag.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(NewQuoteActivity.this).setTitle("设置公开性").setMessage("发送的状态是否公开？")
                        .setIcon(R.mipmap.ic_launcher).setPositiveButton("公开可见", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        publicAvailable=true;
                        textPublic.setText("公开");
                    }
                }).setNegativeButton("仅自己可见", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        publicAvailable=false;
                        textPublic.setText("非公开");
                    }
                }).show();
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(NewQuoteActivity.this).setTitle("选择背景图").setMessage("你希望拍照还是从相册中选择照片")
                        .setIcon(R.mipmap.ic_launcher).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera is given an output Uri, so the full photo is written to that
                        // new MediaStore entry instead of being returned in the result Intent.
                        Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        ContentValues values = new ContentValues(3);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "testing");//设置文件名
                        values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // The same Uri later serves as the crop destination, which is why
                        // onActivityResult checks that it is not null before cropping.
                        imageFilePath = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);

                        takephoto.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
                        startActivityForResult(takephoto, TAKE_PHOTO);
                    }
                }).setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The album picker also gets a fresh MediaStore entry, because the picked
                        // image is cropped into imageFilePath rather than edited in place.
                        Intent album = new Intent("android.intent.action.PICK");
                        album.setType("image/*");
                        album.putExtra("noFaceDetection", true);
                        album.putExtra("return-data", true);
                        album.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        ContentValues values = new ContentValues(3);
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "testing");//设置文件名
                        values.put(MediaStore.Images.Media.DESCRIPTION, "this is description");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        imageFilePath = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);

                        album.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);
                        startActivityForResult(album, CHOOSE_PHOTO);
                    }
                }).setNeutralButton("推荐", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a grid of twenty bundled pictures; picking one replaces the
                        // background without any crop step.
                        LayoutInflater inflater = getLayoutInflater();
                        final View layout = inflater.inflate(R.layout.dialog_present_pic, (ViewGroup) findViewById(R.id.present_pic));
                        ImageView imageButton1 = (ImageView) layout.findViewById(R.id.imageButton1);
                        ImageView imageButton2 = (ImageView) layout.findViewById(R.id.imageButton2);
                        ImageView imageButton3 = (ImageView) layout.findViewById(R.id.imageButton3);
                        ImageView imageButton4 = (ImageView) layout.findViewById(R.id.imageButton4);
                        ImageView imageButton5 = (ImageView) layout.findViewById(R.id.imageButton5);
                        ImageView imageButton6 = (ImageView) layout.findViewById(R.id.imageButton6);
                        ImageView imageButton7 = (ImageView) layout.findViewById(R.id.imageButton7);
                        ImageView imageButton8 = (ImageView) layout.findViewById(R.id.imageButton8);
                        ImageView imageButton9 = (ImageView) layout.findViewById(R.id.imageButton9);
                        ImageView imageButton10 = (ImageView) layout.findViewById(R.id.imageButton10);
                        ImageView imageButton11 = (ImageView) layout.findViewById(R.id.imageButton11);
                        ImageView imageButton12 = (ImageView) layout.findViewById(R.id.imageButton12);
                        ImageView imageButton13 = (ImageView) layout.findViewById(R.id.imageButton13);
                        ImageView imageButton14 = (ImageView) layout.findViewById(R.id.imageButton14);
                        ImageView imageButton15 = (ImageView) layout.findViewById(R.id.imageButton15);
                        ImageView imageButton16 = (ImageView) layout.findViewById(R.id.imageButton16);
                        ImageView imageButton17 = (ImageView) layout.findViewById(R.id.imageButton17);
                        ImageView imageButton18 = (ImageView) layout.findViewById(R.id.imageButton18);
                        ImageView imageButton19 = (ImageView) layout.findViewById(R.id.imageButton19);
                        ImageView imageButton20 = (ImageView) layout.findViewById(R.id.imageButton20);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(NewQuoteActivity.this);
                        builder.setView(layout);
                        // The shown dialog is kept so that each picture's click handler can close
                        // it.
                        final Dialog dialog2 = builder.show();

                        // Each of the twenty handlers follows the same order: show the bundled
                        // picture in imageView, clear background so that update_img reads the new
                        // picture back from the view, close the grid, then redraw.
                        imageButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_1);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_2);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_3);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_4);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_5);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_6);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_7);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_8);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_9);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_10);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton11.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_11);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_12);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton13.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_13);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton14.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_14);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton15.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_15);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton16.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_16);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton17.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_17);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton18.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_18);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        imageButton19.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_19);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                        // Last of the twenty handlers; without the null assignment, update_img
                        // would keep drawing over the previous background.
                        imageButton20.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setImageResource(R.drawable.present_20);
                                background=null;
                                dialog2.dismiss();
                                update_img();
                            }
                        });
                    }
                }).show();
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                // The layout is inflated again on each click, so edt_word, edt_sign and edt_note
                // always point at the dialog being shown.
                final View layout = inflater.inflate(R.layout.dialog_quote_word, (ViewGroup) findViewById(R.id.dialog_quote_words));
                edt_word = (EditText) layout.findViewById(R.id.quote_word);
                edt_sign = (EditText) layout.findViewById(R.id.quote_sign);
                edt_note = (AutoCompleteTextView) layout.findViewById(R.id.quote_note);

                // Notes used on earlier sends (which Send saves under user_group) are offered as
                // autocomplete suggestions; with nothing saved, the list is empty.
                Set<String> groupSet = preferences.getStringSet("user_group", new HashSet<String>());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewQuoteActivity.this, android.R.layout.simple_dropdown_item_1line,
                        groupSet.toArray(new String[groupSet.size()]));
                edt_note.setAdapter(adapter);

                // Prefilled from the fields, so cancelling leaves the card text unchanged.
                edt_word.setText(str_word);
                edt_sign.setText(str_sign);
                edt_note.setText(str_note);

                new AlertDialog.Builder(NewQuoteActivity.this).setTitle("输入每言").setView(layout)
                        .setIcon(R.mipmap.ic_launcher).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field falls back to a fixed default, and an empty signature
                        // falls back to the saved nickname, so none of the three strings is empty
                        // after a confirm.
                        if (edt_word.getText().toString().equals("")) {
                            str_word = "这一刻的感悟";
                        } else {
                            str_word = edt_word.getText().toString();
                        }
                        if (edt_sign.getText().toString().equals("")) {
                            str_sign = user_nickname;
                        } else {
                            str_sign = edt_sign.getText().toString();
                        }
                        if (edt_note.getText().toString().equals("")) {
                            str_note = "每言闲谈";
                        } else {
                            str_note = edt_note.getText().toString();
                        }
                        // Redraws the card at once with the confirmed text.
                        update_img();
                    }
                }).setNegativeButton("取消", null).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any failure while loading a picture, including a missing data Intent or an unreadable
        // file, ends in the toast below.
        try {
            ContentResolver resolver = getContentResolver();
            // Cancelled pickers, camera or crop results are ignored.
            if (resultCode == RESULT_OK) {
                // For an album pick, the chosen image's Uri comes from the result Intent, and the
                // crop writes its output into imageFilePath.
                if (requestCode == CHOOSE_PHOTO){
                    if (imageFilePath != null) {
                        Uri uri = data.getData();
                        cropImage(uri, 1080, 1080);
                    }
                }
                else if (requestCode == TAKE_PHOTO){
                    // For a camera shot, the photo is already at imageFilePath, so it is cropped
                    // onto the same Uri.
                    if (imageFilePath != null) {
                        cropImage(imageFilePath, 1080,1080);
                    }
                }
                else if (requestCode == CROP_PHOTO) {
                    // The crop was started with return-data false, so the cropped 1080x1080 image
                    // is read back from imageFilePath rather than from the Intent.
                    Bitmap bm = MediaStore.Images.Media.getBitmap(
                            resolver, imageFilePath);
                    background=bm;
                    imageView.setImageBitmap(background);
                    imageView.setAdjustViewBounds(true);
                    // Cleared so that a later camera or album result without a new entry skips the
                    // crop.
                    imageFilePath = null;

                    // Redraws with the current text on top of the new background; the image set on
                    // the line above is then replaced by the composite.
                    if (!str_word.equals("")){
                        update_img();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The message shown here is the same for every exception thrown in this method.
            Toast.makeText(NewQuoteActivity.this, "选择图片错误，图片只能为jpg格式",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_quote, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The send item is recognised by its title text, so a change to that title in the menu
            // resource would also need a change here.
            if (item.getTitle().toString().equals("发送")){
                new AlertDialog.Builder(NewQuoteActivity.this).setTitle("是否同步发送到微信")
                        .setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each button records the share target before calling Send,
                                // because the success callback reads Wechat only after the upload
                                // has finished.
                                Wechat=1;
                                Send();
                            }
                        })
                        .setNeutralButton("微信好友", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Wechat=2;
                                Send();
                            }
                        }).setNegativeButton("不同步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Wechat=0;
                        Send();
                    }
                }).show();
            }
        }catch(Exception e){e.printStackTrace();}

        // Every item, including send, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the system crop activity with a fixed 1:1 frame; callers pass 1080x1080, which
     * matches the canvas size used in update_img.
     */
    public void cropImage(Uri uri, int outputX, int outputY) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);// 输出图片大小
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        // With return-data false, the result is written to imageFilePath, which must be set before
        // this is called.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFilePath);// 传入目标文件
        startActivityForResult(intent, CROP_PHOTO);

    }

    /**
     * Composites the card: the background is scaled onto a 1080x1080 bitmap, the quote is drawn
     * centred slightly above the middle, and the signature and note are drawn below it; the result
     * goes into now_img and replaces imageView's image.
     */
    public void update_img() {
        Bitmap photo;

        // Only when no source is kept does it take the view's current bitmap; a preset set by
        // setImageResource is assumed to be a BitmapDrawable here.
        if (background==null){
            background=((BitmapDrawable)imageView.getDrawable()).getBitmap();
        }
        photo=background;

        Bitmap icon = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888); // 建立一个空的BItMap

        Canvas canvas = new Canvas(icon);// 初始化画布绘制的图像到icon上

        Paint photoPaint = new Paint(); // 建立画笔
        photoPaint.setDither(true); // 获取跟清晰的图像采样
        photoPaint.setFilterBitmap(true);

        // The whole source is drawn into the full square, so a non-square picture is stretched;
        // for example, a 2160x1080 image is squeezed to half its width.
        Rect src = new Rect(0, 0, photo.getWidth(), photo.getHeight());// 创建一个指定的新矩形的坐标
        Rect dst = new Rect(0, 0, 1080, 1080);// 创建一个指定的新矩形的坐标
        canvas.drawBitmap(photo, src, dst, photoPaint);// 将整张背景图缩放绘入 1080x1080 区域
        // 文字
        TextPaint tp = new TextPaint();

        tp.setStyle(Paint.Style.FILL);
        // The quote uses 64.8 px text and the signature line uses 54 px, both white with a dark
        // shadow so they stay readable on light backgrounds.
        tp.setTextSize(64.8f);
        tp.setTypeface(Typeface.DEFAULT);
        // 画字
        tp.setColor(Color.WHITE);// 画笔颜色
        tp.setShadowLayer(3f, 1f, 1f, getResources().getColor(android.R.color.background_dark));
        // With centre alignment, each line is centred on the layout's x origin, which the
        // translate calls below move to the canvas midline (x 540).
        tp.setTextAlign(Paint.Align.CENTER);

        TextPaint tp2 = new TextPaint();

        tp2.setStyle(Paint.Style.FILL);
        tp2.setTextSize(54f);
        tp2.setTypeface(Typeface.DEFAULT);
        // 画字
        tp2.setColor(Color.WHITE);// 画笔颜色
        tp2.setShadowLayer(3f, 1f, 1f, getResources().getColor(android.R.color.background_dark));
        tp2.setTextAlign(Paint.Align.CENTER);



        // Wraps the quote in Chinese quotation marks before layout.
        String str_word2="“"+str_word+"”";
        String str_dst="";

        // Builds the second line; with signature S and note N it becomes " —— S 《N》", and either
        // part is left out when its string is empty.
        if (!str_sign.equals("")){
            str_dst+=" —— ";
            str_dst+=str_sign;
            str_dst+=" ";
        }
        if(!str_note.equals("")){
            str_dst+="《";
            str_dst+=str_note;
            str_dst+="》";
        }

        // Lines wrap at 1000 px, which is the 1080 px canvas width less 80.
        StaticLayout mTextLayout = new StaticLayout(str_word2, tp, canvas.getWidth()-80,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        // 正文居中，略高于画布中心
        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2 - mTextLayout.getHeight() / 2 - 40);
        // The quote block is centred vertically and then raised by 40 px; with a layout height of
        // 160, its top lands at 540 - 80 - 40 = 420 and its bottom at 580.
        mTextLayout.draw(canvas);
        // Undoes the previous translation, so the next one is measured from the canvas origin
        // again.
        canvas.translate(-canvas.getWidth() / 2, -canvas.getHeight() / 2 + mTextLayout.getHeight() / 2 + 40);

        // Wraps at the same 1000 px width as the quote.
        StaticLayout mTextLayout2 = new StaticLayout(str_dst, tp2, canvas.getWidth()-80,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        // 署名和备注画在正文下方
        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2 + mTextLayout.getHeight() / 2 + 40);
        // Positioned at 540 + height/2 + 40; with the same 160 px quote, the signature starts at y
        // 660, which leaves an 80 px gap below the quote's bottom edge at 580.
        mTextLayout2.draw(canvas);

        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
        canvas.restore();

        // This bitmap is what Send uploads and shares.
        now_img=icon;
        imageView.setImageBitmap(now_img);
    }

    /**
     * Guarded by Sending so that repeated taps start only one upload; the flag is reset only by
     * the failure callback, and success closes the activity.
     */
    public void Send(){
        // 发送
        try {

            if(Sending==false) {
                Toast.makeText(NewQuoteActivity.this,"发送中",Toast.LENGTH_SHORT).show();

                Sending=true;
                // Re-renders first, so the uploaded image matches the current fields even if no
                // redraw has happened since the last change.
                update_img();
                ByteArrayOutputStream Out = new ByteArrayOutputStream();
                // JPEG at quality 80; Base64.DEFAULT then inserts line breaks into the encoded
                // text.
                now_img.compress(Bitmap.CompressFormat.JPEG, 80, Out);
                Out.flush();
                Out.close();
                byte[] imgBytes = Out.toByteArray();
                String img_base64 = Base64.encodeToString(imgBytes, Base64.DEFAULT);

                Log.i("img_base64",img_base64);
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("user_id", user_id);
                map.put("quote_img", img_base64);
                map.put("quote_title",str_word);
                map.put("quote_signature",str_sign);
                map.put("quote_detailURL","");
                map.put("quote_remark",str_note);
                String str_public="";
                if(publicAvailable) str_public="1";
                else str_public="0";
                map.put("quote_public",str_public);
                // The fields are packed under the addQuote operation and posted as text/xml.
                StringEntity entity= SOAPConnection.setSOAP(map,"addQuote");
                SOAPConnection.setUserAgent(NewQuoteActivity.this);
                // Attaches the library's persistent cookie store, so cookies stored by earlier
                // requests go out with this post.
                PersistentCookieStore myCookieStore = new PersistentCookieStore(NewQuoteActivity.this);
                SOAPConnection.client.setCookieStore(myCookieStore);
                // The callbacks run later; the preference writes after this call run at once,
                // without waiting for the server's reply.
                SOAPConnection.client.post(NewQuoteActivity.this,"https://quotes.example//Quote_server.php", entity, "text/xml", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        // The response body is only logged; any status the handler treats as
                        // success counts as sent.
                        Log.i("SendTopic",s);
                        Toast.makeText(NewQuoteActivity.this,"发送成功",Toast.LENGTH_SHORT).show();

                        // Only the shared copy gets the watermark; the uploaded image is
                        // unchanged.
                        Bitmap wechatimg=watermarkBitmap(now_img,BitmapFactory.decodeResource(getResources(), R.drawable.quote_watermark));

                        try {

                            ByteArrayOutputStream Out = new ByteArrayOutputStream();
                            wechatimg.compress(Bitmap.CompressFormat.JPEG, 80, Out);
                            Out.flush();
                            Out.close();
                            byte[] imgBytes = Out.toByteArray();
                            // Both branches send the same image message and differ only in scene;
                            // with Wechat 0, nothing is shared.
                            if (Wechat==1){
                                WXImageObject imgObj = new WXImageObject();
                                imgObj.imageData = imgBytes;

                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;

                                msg.title="";
                                msg.description="";

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                // The current time in milliseconds gives each request a distinct
                                // transaction id.
                                req.transaction = String.valueOf(System.currentTimeMillis());
                                req.message = msg;
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                api.sendReq(req);
                            }else if (Wechat==2){
                                WXImageObject imgObj = new WXImageObject();
                                imgObj.imageData = imgBytes;

                                WXMediaMessage msg = new WXMediaMessage();
                                msg.mediaObject = imgObj;

                                msg.title="";
                                msg.description="";

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = String.valueOf(System.currentTimeMillis());
                                req.message = msg;
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                api.sendReq(req);
                            }
                        }catch(Exception e){e.printStackTrace();}

                        // Closes the activity after the share attempt, even if the share branch
                        // threw an exception.
                        finish();
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        Toast.makeText(NewQuoteActivity.this,"发送失败",Toast.LENGTH_SHORT).show();
                        // Re-enables Send so the user can retry from the same screen.
                        Sending=false;
                    }
                });

                // Marks today's yyyy-MM-dd date as true in the "DataLog" preferences, keyed by the
                // local date.
                Calendar cal = Calendar.getInstance(Locale.CHINA);
                cal.setTimeInMillis(System.currentTimeMillis());
                SharedPreferences dataLog=getSharedPreferences("DataLog", MODE_PRIVATE);
                SharedPreferences.Editor dataLog_editor=dataLog.edit();
                dataLog_editor.putBoolean(DateFormat.format("yyyy-MM-dd", cal)
                        .toString(),true);
                dataLog_editor.apply();

                SharedPreferences preferences = getSharedPreferences("UserLogged", MODE_PRIVATE);
                dataLog_editor=preferences.edit();

                // Copies the stored set before editing it, because Android requires that the set
                // returned by getStringSet is not modified.
                Set<String> groupSet= new HashSet<String>(preferences.getStringSet("user_group", new HashSet<String>()));
                boolean existed=false;

                for (String groupSetItem : groupSet) {
                    if (groupSetItem.equals(str_note)){
                        existed=true;
                    }
                }

                // A note that is already present leaves the set as it is; otherwise it is added,
                // so it is offered by the next text dialog.
                if (existed==false){
                    groupSet.add(str_note);
                }

                // The same editor variable now edits "UserLogged" rather than "DataLog", whose
                // changes were already applied above.
                dataLog_editor.putStringSet("user_group", groupSet);
                dataLog_editor.apply();


            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap the size of src with a scaled copy of watermark drawn near its
     * bottom-left corner, or null when src is null.
     */
    public static Bitmap watermarkBitmap(Bitmap src, Bitmap watermark) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        // Scales both sides by 0.355555; for example, a 300x150 watermark becomes about 107x53.
        matrix.postScale(0.355555f, 0.355555f); ///长和宽放大缩小的比例
        Bitmap dstbmp = Bitmap.createBitmap(watermark, 0, 0,
                watermark.getWidth(), watermark.getHeight(), matrix, true);

        // Drawing on a fresh copy leaves the caller's src bitmap unmodified.
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        if (watermark != null) {
            // 在src的左下角画入水印
            int wh = dstbmp.getHeight();
            Log.i("ww",dstbmp.getWidth()+"");
            // Drawn 20 px from the left, with its bottom edge 15 px above the bottom; with h 1080
            // and a 53 px tall mark, the top is at 1080 - 53 - 15 = 1012.
            cv.drawBitmap(dstbmp, 20, h - wh + 5-20, null);
        }

        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();
        return newb;
    }
}
