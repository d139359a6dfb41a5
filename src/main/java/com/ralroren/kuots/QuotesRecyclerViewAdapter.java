/*
 * Binds quote cards to list rows showing the quote image, the owner's avatar, the posting date and
 * a like counter with a like button. Tapping the image opens the owner's profile. A like is
 * applied to the card and the row at once, then posted to the server, and it is undone only if the
 * post fails. The adapter holds the fragment's list by reference and reads the logged-in user's id
 * once, at construction.
 */
package com.ralroren.kuots;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class QuotesRecyclerViewAdapter extends RecyclerView.Adapter<QuotesRecyclerViewAdapter.ViewHolder> {
    /**
     * Same list object the fragment appends to. The fragment replaces the whole adapter after each
     * record instead of notifying this one.
     */
    private List<QuotesCard> quotesCards;
    public String user_id;
    /**
     * Used to open the profile screen and to post likes, so it must be an activity context that
     * can start activities.
     */
    private Context context;
    /**
     * Caches the row's views once per inflated card_quotes layout so binding does not search the
     * view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pic;
        public RelativeLayout relative;
        public TextView likeCount;
        public ImageView agreeButton;
        public SimpleDraweeView net_avatar;
        public TextView textCalendar;
        public ViewHolder(View v) {
            super(v);
            pic = (SimpleDraweeView) v.findViewById(R.id.net_image_view);
            relative = (RelativeLayout) v.findViewById(R.id.relative);
            likeCount = (TextView) v.findViewById(R.id.likeCount);
            agreeButton = (ImageView) v.findViewById(R.id.agreeButton);
            net_avatar = (SimpleDraweeView) v.findViewById(R.id.net_avatar);
            textCalendar = (TextView) v.findViewById(R.id.textCalendar);
        }
    }

    public  QuotesRecyclerViewAdapter(Context context,List<QuotesCard> quotesCards) {
        this.context = context;
        this.quotesCards = quotesCards;
        // An empty string when no user id is stored. In that case no like name matches, so every
        // card shows as not yet liked.
        user_id = context.getSharedPreferences("UserLogged", Context.MODE_PRIVATE).getString("user_id", "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Fresco is initialized again each time a row view is created, before the layout
        // containing drawee views is inflated.
        Fresco.initialize(viewGroup.getContext());
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_quotes,viewGroup,false);
        return new ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // Makes the image at least as tall as it is wide. Before layout, getWidth() is 0, and the
        // 1:1 aspect ratio set below keeps the image square anyway.
        viewHolder.pic.setMinimumHeight(viewHolder.pic.getWidth());
        final QuotesCard card = quotesCards.get(i);
        Uri imgUrl = Uri.parse("https://"+card.quote_img);
        viewHolder.pic.setImageURI(imgUrl);
        viewHolder.pic.setAspectRatio(1);
        viewHolder.net_avatar.setImageURI(Uri.parse("https://"+card.user_pic));
        viewHolder.pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("avatar", "https://" + card.user_pic);
                intent.putExtra("ownerID", card.quote_ownerID);
                context.startActivity(intent);
            }
        });
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        // quote_time is in seconds, so it is multiplied by 1000 for Calendar. For example, 1400
        // seconds becomes 1400000 ms.
        cal.setTimeInMillis(card.quote_time*1000);
        viewHolder.textCalendar.setText(DateFormat.format("yyyy年MM月dd日", cal).toString());
        // 显示赞的状态
        boolean agreed = false;
        // Linear scan. The card counts as liked if any entry equals the current user id.
        for (int k = 0; k < card.quote_likeNames.length; k++) {
            if (card.quote_likeNames[k].equals(user_id)){
                agreed = true;
                break;
            }
        }
        viewHolder.likeCount.setText(""+card.quote_likeCount);
        if (agreed) {
            viewHolder.agreeButton.setImageResource(R.drawable.agreed_button);
            // A liked card only loses clickability here. A listener set when this holder was bound
            // to another card is not removed.
            viewHolder.agreeButton.setClickable(false);
        } else {
            final ImageView agreeView = viewHolder.agreeButton;
            final TextView likeCountView =viewHolder.likeCount;
            viewHolder.agreeButton.setImageResource(R.drawable.agree_button);
            viewHolder.agreeButton.setClickable(true);
            viewHolder.agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Optimistic like: the user id is appended by copying into an array one
                    // element longer, and the count goes up before the server replies. For
                    // example, 3 names and a count of 3 become 4 names and a count of 4.
                    card.quote_likeNames =Arrays.copyOf(card.quote_likeNames,card.quote_likeNames.length+1);
                    card.quote_likeNames[card.quote_likeNames.length-1]=user_id;
                    agreeView.setImageResource(R.drawable.agreed_button);
                    agreeView.setClickable(false);
                    card.quote_likeCount++;
                    likeCountView.setText("" + card.quote_likeCount);
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_id", user_id);
                    map.put("quote_id", card._id);
                    StringEntity entity = SOAPConnection.setSOAP(map, "likeQuotes");
                    SOAPConnection.setUserAgent(context);
                    SOAPConnection.client.post(context, "https://app-server.example//Quote_server.php", entity, "text/xml", new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String msg) {
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // Undoes the optimistic like by dropping the last element, which is
                            // the id appended above, decrementing the count and making the button
                            // clickable again.
                            card.quote_likeNames = Arrays.copyOf(card.quote_likeNames, card.quote_likeNames.length - 1);
                            agreeView.setImageResource(R.drawable.agree_button);
                            agreeView.setClickable(true);
                            card.quote_likeCount--;
                            likeCountView.setText("" + card.quote_likeCount);
                        }
                    });
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so the RecyclerView draws no rows instead of throwing.
        return quotesCards == null ? 0 : quotesCards.size();
    }
}
