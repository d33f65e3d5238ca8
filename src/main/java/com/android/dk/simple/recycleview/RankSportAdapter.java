/*
 * Turns a list of Ranks entries into leaderboard rows inflated from rank_top_item, for a
 * refreshable RecyclerView built on BaseRecyclerAdapter. The constructor loads one bold font from
 * assets, and onBindViewHolder applies it to the rank number and the score text of every row. The
 * sportType string given at construction applies to the whole list: it decides whether each row
 * shows a circle count with a unit suffix or a mileage in km. Only holders built by
 * onCreateViewHolder have their views looked up, and binding dereferences those views, so it
 * relies on receiving such holders.
 */
package com.android.dk.simple.recycleview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;

import com.android.dk.simple.bean.Ranks;
import com.android.dk.simple.views.BorderImageView;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.List;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.ImageUtils;

public class RankSportAdapter extends BaseRecyclerAdapter<RankSportAdapter.RankSportAdapterViewHolder> {
    private Activity activity;
    private List<Ranks> ranks;
    private int rankType;
    private String sportType;
    private int itemWidth;
    private int itemHeight;
    Typeface typeface;


    public RankSportAdapter(Activity activity, List<Ranks> ranks, int rankType, String sportType) {
        this.activity = activity;
        this.ranks = ranks;
        this.rankType = rankType;
        this.sportType=sportType;
        itemWidth = DensityUtil.dpToPx(activity, 150);
        itemHeight = DensityUtil.dpToPx(activity, 100);
        // The typeface is created once per adapter and shared by every row, so binding never reads
        // the font asset again.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");

    }


    @Override
    public int getAdapterItemCount() {
        // The count is the size of the list reference passed to the constructor, so caller changes
        // to that list show up here directly.
        return ranks.size();
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Every row uses the same single layout, so one view type is enough.
        return 0;
    }

    @Override
    public RankSportAdapter.RankSportAdapterViewHolder getViewHolder(View view) {
        // Passing false skips all view lookups, so every field of this holder stays null.
        return new RankSportAdapter.RankSportAdapterViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RankSportAdapter.RankSportAdapterViewHolder binderViewHolder, int position, boolean isItem) {
        // The font is applied before the null check, so it is set even when the entry at this
        // position is null; the rest of the row is then left as it was.
        final Ranks rank = ranks.get(position);
        binderViewHolder.rankNumberText.setTypeface(typeface);
        binderViewHolder.mileageText.setTypeface(typeface);
        if (rank != null) {

            // count-based sports show the circle count, the others show the mileage
            if (sportType.equals("7")|| sportType.equals("9")||sportType.equals("10")|| sportType.equals("11")||  sportType.equals("12")|| sportType.equals("13")
                    || sportType.equals("14")|| sportType.equals("15")||  sportType.equals("16")|| sportType.equals("17")) {
                // The last character is treated as the unit: if the count is 120 and the unit
                // string is one character, "120" gets 20dp and the unit gets 15dp.
                SpannableString spanString = new SpannableString(rank.getSumCircle() + activity.getString(R.string.pin));
                // The true flag makes the size density-independent (dip) rather than raw pixels.
                AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(20, true);
                spanString.setSpan(span1, 0, spanString.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                AbsoluteSizeSpan span2 = new AbsoluteSizeSpan(15, true);
                spanString.setSpan(span2, spanString.length() - 1, spanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                binderViewHolder.mileageText.setText(spanString);
            } else {
                // The split at length minus 2 isolates "km": if the formatted mileage is 3.46,
                // "3.46" is drawn at 20dp and "km" at 15dp.
                SpannableString spanString = new SpannableString(AppUtils.twoDecimalFormat.format(rank.getSumMileage()) + "km");
                AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(20, true);
                spanString.setSpan(span1, 0, spanString.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                AbsoluteSizeSpan span2 = new AbsoluteSizeSpan(15, true);
                spanString.setSpan(span2, spanString.length() - 2, spanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                binderViewHolder.mileageText.setText(spanString);

            }

            binderViewHolder.rankNumberText.setText(rank.getNumber() + "");
            // Ranks 1 to 3 use the yellow color resource; every other rank uses a fixed opaque
            // ARGB color.
            if (rank.getNumber() == 1 || rank.getNumber() == 2 || rank.getNumber() == 3) {
                binderViewHolder.rankNumberText.setTextColor(activity.getResources().getColor(R.color.yellow));
            } else {
                binderViewHolder.rankNumberText.setTextColor(Color.parseColor("#FF999999"));
            }
            String nickName;
            // The nickname is compared with the literal text "null", not with a null reference; a
            // match shows the R.string.nimin text instead.
            if ("null".equals(rank.getNickName())) {
                nickName = activity.getResources().getString(R.string.nimin);
            } else {
                nickName = rank.getNickName();
            }
            binderViewHolder.nickNameText.setText(nickName);
            // nickName is assigned in two branches, so it is not effectively final; this final
            // copy lets the anonymous listener capture it.
            final String finalNickName = nickName;
            binderViewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar only writes a debug log line; it does not navigate
                    // anywhere.
                    DebugLog.log("DDDDEEEE  " + finalNickName);
                }
            });
            // If either the province or the city is the literal text "null", the row shows the
            // from_earth text; otherwise both are joined with a space.
            if (rank.getProvince().equals("null") || rank.getCity().equals("null")) {
                binderViewHolder.locationText.setText(activity.getResources().getString(R.string.from_earth));
            } else {
                binderViewHolder.locationText.setText(rank.getProvince() + " " + rank.getCity());
            }
            // The stored image path is appended to a fixed base address and loaded into the avatar
            // view.
            ImageUtils.loadImageForActivity(activity, "https://media.example/"+rank.getImageUrl(), binderViewHolder.avatarImage);

        }
    }

    @Override
    public RankSportAdapter.RankSportAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rank_top_item,
                parent, false);
        // Passing true makes the holder look up all of its child views.
        return new RankSportAdapter.RankSportAdapterViewHolder(view, true);
    }

    public class RankSportAdapterViewHolder extends RecyclerView.ViewHolder {
        public BorderImageView avatarImage;
        public RelativeLayout rankLayout;
        public TextView rankNumberText;
        public TextView nickNameText;
        public TextView locationText;
        public TextView mileageText;

        public RankSportAdapterViewHolder(View view, boolean isItem) {
            super(view);
            // When isItem is false, every view field stays null.
            if (isItem) {
                mileageText = (TextView) view.findViewById(R.id.mileage);
                rankLayout = (RelativeLayout) view.findViewById(R.id.border);
                nickNameText = (TextView) view.findViewById(R.id.nick_name);
                avatarImage = (BorderImageView) view.findViewById(R.id.icon);
                rankNumberText = (TextView) view.findViewById(R.id.rank_number);
                locationText = (TextView) view.findViewById(R.id.locaction);
            }
        }
    }

}
