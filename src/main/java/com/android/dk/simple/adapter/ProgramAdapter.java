/*
 * Shows a list of ProgramModeBean entries in a RecyclerView through the refresh-view library's
 * BaseRecyclerAdapter and writes each entry's name into a GradientTextView. Tapping a row plays a
 * short scale-up on the row, then passes the whole list and the tapped index to the listener given
 * through setListener. That means setListener has to be called before rows can be tapped. The font
 * from assets is loaded once, in the constructor.
 */
package com.android.dk.simple.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.bean.ProgramModeBean;
import com.android.dk.simple.views.GradientTextView;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.List;

public class ProgramAdapter extends BaseRecyclerAdapter<ProgramAdapter.SimpleAdapterViewHolder> {

    private AppCompatActivity activity;

    /**
     * Held by reference, so changes the caller makes to this list appear on the next bind.
     */
    List<ProgramModeBean> programs;

    private OnItemClickListener listener;

    Typeface typeface;

    public ProgramAdapter(AppCompatActivity activity, List<ProgramModeBean> programs) {
        this.activity = activity;
        this.programs = programs;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DINCond-Bold.otf");
    }

    @Override
    public int getAdapterItemCount() {
        // Counts only data rows, and every row uses view type 0.
        return programs.size();
    }

    @Override
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View itemView) {
        // Holders made here pass false, so their three view fields stay null; only holders from
        // onCreateViewHolder look up child views.
        return new SimpleAdapterViewHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(SimpleAdapterViewHolder viewHolder, final int position, boolean isItem) {

        ProgramModeBean program = programs.get(position);
        String name = program.getName();
        viewHolder.gradientTextView.setText(name);
        // The click handler captures the position at bind time, so it reports the index the row
        // had when last bound.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickAnimation(v);
                // startAnimation returns at once, so the listener runs while the scale-up is still
                // playing, not after it.
                listener.onItemClick(v, programs, position);
            }
        });
    }

    @Override
    public SimpleAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // item布局
        View view = LayoutInflater.from(parent.getContext()).inflate(2131361955, parent, false);
        return new SimpleAdapterViewHolder(view, true);
    }

    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        public GradientTextView gradientTextView;
        public TextView titleView;

        /**
         * isItem decides whether the child views are looked up; when it is false, titleView,
         * rootLayout and gradientTextView remain null.
         */
        public SimpleAdapterViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                titleView = (TextView) itemView.findViewById(2131231587);
                rootLayout = (RelativeLayout) itemView.findViewById(2131231279);
                gradientTextView = (GradientTextView) itemView.findViewById(2131231162);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, List<ProgramModeBean> programList, int position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Scales the view from 1.0 to 1.1 about its centre over 100 ms, plays once, and snaps back
     * because fill-after is off; a null view is ignored.
     */
    private void playClickAnimation(View v) {
        if (v == null) {
            return;
        }
        Animation scaleAnimation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(false);
        v.startAnimation(scaleAnimation);
    }
}
