/*
 * Shows a scrolling feed of quote cards in one of three modes, "person", "friends" or "square",
 * fetched page by page from a server with a SOAP-style POST. onCreate reads the user id and mode
 * from the arguments. onCreateView wires up the list, the two floating buttons and
 * pull-to-refresh, and every path that needs data calls InitLoad. InitLoad sends the user id and a
 * time cursor; on success it appends parsed QuotesCard objects to Quoteslist and lowers quote_time
 * below the oldest time received, so the next scroll-triggered call sends a smaller time. The
 * listeners and the asynchronous response handlers share LoadingMore, quote_time, group and
 * Quoteslist, and refresh and group selection reset the list and cursor before reloading.
 */
package com.ralroren.kuots;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Keeps all paging state in public fields, which the anonymous listeners and response handlers
 * read and write directly.
 */
public class QuotesFragment extends Fragment {
    /**
     * Chooses which query InitLoad sends. "person" also sends the group filter and shows the group
     * button, while "friends" and "square" send only the user id and time; the switch in InitLoad
     * has no case for any other value.
     */
    public String mode;
    /**
     * Backing list for the adapter. Refresh and group selection replace it with a new empty list
     * instead of clearing it, and each successful load appends to it and rebuilds the adapter over
     * it.
     */
    public List<QuotesCard> Quoteslist = new ArrayList<QuotesCard>();
    public RecyclerView recyclerView;
    public FloatingActionButton addQuote;
    public FloatingActionButton quotesGroup;
    public String user_id;
    public SwipeRefreshLayout swipe;
    /**
     * Set to true when InitLoad starts and back to false when its request succeeds or fails; the
     * scroll listener checks it so that no second page request starts while one is pending.
     */
    public boolean LoadingMore = false;
    /**
     * Paging cursor in seconds. It starts at Integer.MAX_VALUE widened to long, so any quote time
     * up to that value lowers it, and after a load it holds one less than the smallest quote_time
     * received.
     */
    public long quote_time = Integer.MAX_VALUE;
    /**
     * Group filter, sent only in "person" mode; it starts empty, and the first dialog entry resets
     * it to empty.
     */
    public String group = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The arguments bundle must carry user_id and mode; a missing bundle throws on the next
        // line, and a null mode fails later at mode.equals in onCreateView.
        Bundle bundle = getArguments();
        this.user_id = bundle.getString("user_id");
        this.mode = bundle.getString("mode");
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootview = inflater.inflate(R.layout.fragment_quotes,container,false);
        addQuote = (FloatingActionButton) rootview.findViewById(R.id.quotes_fab);
        quotesGroup = (FloatingActionButton) rootview.findViewById(R.id.quotes_group);
        recyclerView = (RecyclerView) rootview.findViewById(R.id.recycler_view);
        swipe = (SwipeRefreshLayout) rootview.findViewById(R.id.swipe);
        // 放入首页内容
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both branches install the same adapter over the still-empty list; only person mode shows
        // the group button and may show the evening reminder.
        if(!mode.equals("person")){
            recyclerView.setAdapter(new QuotesRecyclerViewAdapter(getActivity(),Quoteslist));
            quotesGroup.setVisibility(View.GONE);
        }else{
            recyclerView.setAdapter(new QuotesRecyclerViewAdapter(getActivity(),Quoteslist));
            SharedPreferences preferences = getActivity().getSharedPreferences("DataLog", Context.MODE_PRIVATE);
            Calendar cal = Calendar.getInstance(Locale.CHINA);
            cal.setTimeInMillis(System.currentTimeMillis());
            // The "DataLog" preferences hold a boolean keyed by the day as yyyy-MM-dd; the toast
            // appears only if today's key is not true and the hour is above 17, e.g. at 17:30 the
            // hour is 17 and no toast shows, at 18:05 it shows.
            if((!preferences.getBoolean(DateFormat.format("yyyy-MM-dd", cal).toString(),false))&&(cal.get(Calendar.HOUR_OF_DAY)>17)){
                Toast.makeText(getActivity(),"你今天尚未写下每言，快写一条吧",Toast.LENGTH_SHORT).show();
            }
            quotesGroup.setVisibility(View.VISIBLE);
        }
        // The first page uses the current time in seconds as its cursor rather than quote_time,
        // e.g. 123456789 ms becomes 123456.
        InitLoad(System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        // 按组查看
        quotesGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is rebuilt on each click from the group names saved under
                // "user_group", so newly saved groups appear without restarting the fragment.
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                SharedPreferences prefs = getActivity().getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
                // With no saved set the default is empty, and the dialog then lists only the first
                // entry.
                Set<String> groupSet = prefs.getStringSet("user_group", new HashSet<String>());
                final TextView groupItemTextAll = new TextView(getActivity());
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("按语录查看");
                alert.setView(linearLayout);
                // The dialog is shown before the entries are added to its layout; the returned
                // Dialog is kept so each entry's listener can dismiss it.
                final Dialog dialog = alert.show();
                groupItemTextAll.setPadding(50, 50, 50, 50);
                groupItemTextAll.setTextSize(15);
                groupItemTextAll.setText("全部");
                groupItemTextAll.setClickable(true);
                groupItemTextAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first entry clears the filter, resets the list and cursor, and
                        // reloads with Integer.MAX_VALUE as the time instead of the current time.
                        group = "";
                        Quoteslist = new ArrayList<QuotesCard>();
                        quote_time = Integer.MAX_VALUE;
                        InitLoad(quote_time);
                        dialog.dismiss();
                    }
                });
                linearLayout.addView(groupItemTextAll);
                // Each saved group gets its own clickable entry; groupItem is final so its
                // listener captures that entry's name.
                for (final String groupItem:groupSet){
                    TextView groupItemText = new TextView(getActivity());
                    groupItemText.setPadding(50, 50, 50, 50);
                    groupItemText.setTextSize(15);
                    groupItemText.setText(groupItem);
                    groupItemText.setClickable(true);
                    groupItemText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Picking a group follows the same reset-and-reload steps as the first
                            // entry, but sets group to this name, which InitLoad sends as
                            // quote_group.
                            group = groupItem;
                            Quoteslist = new ArrayList<QuotesCard>();
                            quote_time = Integer.MAX_VALUE;
                            InitLoad(quote_time);
                            dialog.dismiss();
                        }
                    });
                    linearLayout.addView(groupItemText);
                }
            }
        });
        // 新建语录按钮事件
        addQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user id is passed to the new-quote screen; nothing here reloads the
                // list when that screen returns.
                Intent intent = new Intent(getActivity(), NewQuoteActivity.class);
                intent.putExtra("user_id",user_id);
                startActivity(intent);
            }
        });
        // 下拉刷新
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the cursor to Integer.MAX_VALUE but requests with the current
                // time in seconds, the same way as the first load in onCreateView.
                swipe.setRefreshing(true);
                Quoteslist = new ArrayList<QuotesCard>();
                quote_time = Integer.MAX_VALUE;
                InitLoad(System.currentTimeMillis()/1000);
            }
        });
        // 滚动时，加载新项
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The check fires when the last item is on screen, e.g. with 10 items the last
                // visible index 9 meets 9 >= 10 - 1. With no items, findLastVisibleItemPosition
                // gives -1, which meets -1 >= -1.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                // Without the LoadingMore guard, every scroll callback at the bottom would start
                // another request for the same cursor.
                if (lastVisibleItem >= totalItemCount - 1 && !LoadingMore) {
                    InitLoad(quote_time);
                    Log.i("quote_time", "" + quote_time);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    return rootview;
    }
    //加载语录
    public void InitLoad(long time){
        // Set before the request goes out and cleared in both onSuccess and onFailure of whichever
        // branch runs.
        LoadingMore = true;
        StringEntity entity;

        Map<String, Object> map = new HashMap<>();
        // 设置cookie
        PersistentCookieStore myCookieStore = new PersistentCookieStore(getActivity());
        switch (mode) {
            case "person":
                map.put("user_id",user_id);
                map.put("time",time);
                map.put("quote_group",group);
                // Builds the POST body from the map and the operation name; the reply is read back
                // in onSuccess through getSOAP with the same name.
                entity = SOAPConnection.setSOAP(map,"queryMyGroupQuotes");
                SOAPConnection.setUserAgent(getActivity());
                SOAPConnection.client.setCookieStore(myCookieStore);
                SOAPConnection.client.post(getActivity(), "https://app-server.example//Quote_server.php", entity,"text/xml", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String QuoteJSON) {
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                        // The response can arrive after the fragment is detached. The flags are
                        // cleared first, and the handler returns before anything calls
                        // getActivity().
                        if (getActivity() == null) return;
                        QuoteJSON = SOAPConnection.getSOAP(QuoteJSON,"queryMyGroupQuotes");
                        Log.i("QuoteJSON",QuoteJSON);
                        // The extracted reply is either one of the status strings below or a JSON
                        // array of quotes; "0", "-1", "-2" and "-4" only end the load and leave
                        // the list unchanged.
                        switch (QuoteJSON) {
                            case "0":
                                break;
                            case "-1":
                                break;
                            case "-2":
                                break;
                            case "-3":
                                // In person mode, "-3" marks the user as logged out and zeroes
                                // contactTime in "UserLogged" before opening LoginActivity and
                                // finishing the host activity.
                                SharedPreferences prefs = getActivity().getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("logged",false);
                                editor.putLong("contactTime",0);
                                editor.apply();
                                Intent intent = new Intent(getActivity(),LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                                break;
                            case "-4":
                                break;
                            default:
                                // Each element must carry every key read below. A missing key
                                // makes get return null and the toString call throw, and a
                                // non-numeric time or like count makes parseLong throw.
                                List<JSONObject> list = JSON.parseObject(QuoteJSON, new TypeReference<List<JSONObject>>(){});
                                for (JSONObject j : list) {
                                    // 处理成员
                                    String _id=JSON.parseObject(j.get("_id").toString()).get("$id").toString();
                                    String quote_ownerID=j.get("quote_ownerID").toString();
                                    String quote_title=j.get("quote_title").toString();
                                    long quote_likeCount=Long.parseLong(j.get("quote_likeCount").toString(),10);
                                    String quote_img=j.get("quote_img").toString();
                                    String quote_remark=j.get("quote_remark").toString();
                                    // quote_likeNames holds a JSON array text, which fastjson
                                    // turns into a String array.
                                    String quote_likeNames[]=JSON.parseObject(j.get("quote_likeNames").toString(), new TypeReference<String[]>(){});
                                    String user_pic=j.get("user_pic").toString();
                                    String quote_public=j.get("quote_public").toString();
                                    QuotesCard temp = new QuotesCard(_id,quote_ownerID,quote_title,quote_likeCount,quote_img,
                                            Long.parseLong(j.get("quote_time").toString(), 10),quote_remark,quote_likeNames,user_pic,quote_public);
                                    // Moves the cursor to one below each time that is not above
                                    // it. For times 1000, 990, 980 it goes 999, 989, 979; for 980
                                    // then 1000 it stays at 979, because 1000 > 979.
                                    if(Long.parseLong(j.get("quote_time").toString(), 10)<=quote_time){
                                        quote_time=Long.parseLong(j.get("quote_time").toString(), 10)-1;
                                    }
                                    Quoteslist.add(temp);
                                    // The adapter is rebuilt over the whole list after each
                                    // appended card, and both buttons are attached so they respond
                                    // to scrolling of this list.
                                    recyclerView.setAdapter(new QuotesRecyclerViewAdapter(getActivity(), Quoteslist));
                                    addQuote.attachToRecyclerView(recyclerView);
                                    quotesGroup.attachToRecyclerView(recyclerView);
                                }
                                break;
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // On failure the list and cursor stay as they were, so the next scroll to
                        // the bottom retries the same cursor.
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                    }
                });
                break;
            // Friends mode sends no group filter, and its reply is read with the
            // "queryFriendQuotes" name.
            case "friends":
                map.put("user_id",user_id);
                map.put("time",time);
                entity = SOAPConnection.setSOAP(map,"queryFriendQuotes");

                SOAPConnection.setUserAgent(getActivity());
                SOAPConnection.client.setCookieStore(myCookieStore);
                SOAPConnection.client.post(getActivity(), "https://app-server.example//Quote_server.php", entity,"text/xml", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String QuoteJSON) {
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                        if (getActivity() == null) return;
                        QuoteJSON = SOAPConnection.getSOAP(QuoteJSON,"queryFriendQuotes");
                        Log.i("QuoteJSON",QuoteJSON);
                        switch (QuoteJSON) {
                            case "0":
                                break;
                            case "-1":
                                break;
                            case "-2":
                                break;
                            case "-3":
                                // Here "-3" only opens LoginActivity and finishes the host
                                // activity; the "UserLogged" flags are not touched, unlike in
                                // person mode.
                                Intent intent = new Intent(getActivity(),LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                                break;
                            case "-4":
                                break;
                            default:
                                List<JSONObject> list = JSON.parseObject(QuoteJSON, new TypeReference<List<JSONObject>>(){});
                                for (JSONObject j : list) {
                                    // 处理成员
                                    String _id=JSON.parseObject(j.get("_id").toString()).get("$id").toString();
                                    String quote_ownerID=j.get("quote_ownerID").toString();
                                    String quote_title=j.get("quote_title").toString();
                                    long quote_likeCount=Long.parseLong(j.get("quote_likeCount").toString(),10);
                                    String quote_img=j.get("quote_img").toString();
                                    String quote_remark=j.get("quote_remark").toString();
                                    String quote_likeNames[]=JSON.parseObject(j.get("quote_likeNames").toString(), new TypeReference<String[]>(){});
                                    String user_pic=j.get("user_pic").toString();
                                    String quote_public=j.get("quote_public").toString();
                                    QuotesCard temp = new QuotesCard(_id,quote_ownerID,quote_title,quote_likeCount,quote_img,
                                            Long.parseLong(j.get("quote_time").toString(), 10),quote_remark,quote_likeNames,user_pic,quote_public);
                                    if(Long.parseLong(j.get("quote_time").toString(), 10)<=quote_time){
                                        quote_time=Long.parseLong(j.get("quote_time").toString(), 10)-1;
                                    }
                                    Quoteslist.add(temp);
                                    // Only the add button is attached here, since the group button
                                    // is hidden outside person mode.
                                    recyclerView.setAdapter(new QuotesRecyclerViewAdapter(getActivity(), Quoteslist));
                                    addQuote.attachToRecyclerView(recyclerView);
                                }
                                break;
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                    }
                });
                break;
            case "square":
                map.put("user_id", user_id);
                map.put("time", time);
                // Square mode sends the same user id and time as friends mode, under the
                // "querySquareQuotes" operation.
                entity = SOAPConnection.setSOAP(map, "querySquareQuotes");

                SOAPConnection.setUserAgent(getActivity());
                SOAPConnection.client.setCookieStore(myCookieStore);
                SOAPConnection.client.post(getActivity(), "https://app-server.example//Quote_server.php", entity,"text/xml", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String QuoteJSON) {
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                        if (getActivity() == null) return;
                        QuoteJSON = SOAPConnection.getSOAP(QuoteJSON,"querySquareQuotes");
                        Log.i("QuoteJSON",QuoteJSON);
                        switch (QuoteJSON) {
                            case "0":
                                break;
                            case "-1":
                                break;
                            case "-2":
                                break;
                            case "-3":
                                Intent intent = new Intent(getActivity(),LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                                break;
                            case "-4":
                                break;
                            default:
                                List<JSONObject> list = JSON.parseObject(QuoteJSON, new TypeReference<List<JSONObject>>(){});
                                for (JSONObject j : list) {
                                    // 处理成员
                                    String _id=JSON.parseObject(j.get("_id").toString()).get("$id").toString();
                                    String quote_ownerID=j.get("quote_ownerID").toString();
                                    String quote_title=j.get("quote_title").toString();
                                    long quote_likeCount=Long.parseLong(j.get("quote_likeCount").toString(),10);
                                    String quote_img=j.get("quote_img").toString();
                                    String quote_remark=j.get("quote_remark").toString();
                                    String quote_likeNames[]=JSON.parseObject(j.get("quote_likeNames").toString(), new TypeReference<String[]>(){});
                                    String user_pic=j.get("user_pic").toString();
                                    String quote_public=j.get("quote_public").toString();
                                    QuotesCard temp = new QuotesCard(_id,quote_ownerID,quote_title,quote_likeCount,quote_img,
                                            Long.parseLong(j.get("quote_time").toString(), 10),quote_remark,quote_likeNames,user_pic,quote_public);
                                    // The same cursor rule as the other modes keeps paging by the
                                    // oldest time received.
                                    if(Long.parseLong(j.get("quote_time").toString(), 10)<=quote_time){
                                        quote_time=Long.parseLong(j.get("quote_time").toString(), 10)-1;
                                    }
                                    Quoteslist.add(temp);
                                    recyclerView.setAdapter(new QuotesRecyclerViewAdapter(getActivity(), Quoteslist));
                                    addQuote.attachToRecyclerView(recyclerView);
                                }
                                break;
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // As in the other branches, failure only clears the loading flag and the
                        // refresh spinner.
                        LoadingMore = false;
                        swipe.setRefreshing(false);
                    }
                });
                break;
        }
    }
}
