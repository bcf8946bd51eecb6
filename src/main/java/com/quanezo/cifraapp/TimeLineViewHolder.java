package com.quanezo.cifraapp;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;

/**
 * Row of the Timeline list. The fields are filled by TimeLineViewHolder_ViewBinding (what
 * ButterKnife.bind would create; only butterknife-runtime is on the class path). The view type
 * (from TimelineView.getTimeLineViewType) decides which lines the marker gets.
 */
public class TimeLineViewHolder extends RecyclerView.ViewHolder {

    TextView mDate;
    TextView mMessage;
    TimelineView mTimelineView;

    public TimeLineViewHolder(View itemView, int viewType) {
        super(itemView);
        new TimeLineViewHolder_ViewBinding(this, itemView);
        mTimelineView.initLine(viewType);
    }
}
