/*
 * Binds a list of TimeLineModel items to timeline rows in a RecyclerView. Each row gets a marker
 * chosen by status, a formatted time plus duration or a hidden date line, and a message shown as
 * HTML only when it contains a closing font tag. The row's view type comes from the timeline
 * library, which uses position and item count.
 */
package com.quanezo.cifraapp;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quanezo.cifraapp.modeltimeline.Orientation;
import com.quanezo.cifraapp.modeltimeline.TimeLineModel;
import com.quanezo.cifraapp.utilstimeline.DateTimeUtils;
import com.quanezo.cifraapp.utilstimeline.VectorDrawableUtils;
import com.github.vipulasri.timelineview.TimelineView;

import java.util.List;

public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineViewHolder> {

    /**
     * Set in onCreateViewHolder and used in onBindViewHolder to build the marker drawables;
     * RecyclerView always creates a holder before binding it.
     */
    private Context mContext;
    private List<TimeLineModel> mFeedList;

    /**
     * Keeps the caller's list reference, so later changes to that list show only after the adapter
     * is notified.
     */
    TimeLineAdapter(List<TimeLineModel> feedList, Orientation orientation, boolean withLinePadding) {
        mFeedList = feedList;
    }

    @Override
    public int getItemViewType(int position) {
        // The library derives the view type from the position and the item count. It is passed to
        // the holder in onCreateViewHolder so the line is drawn to match.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @NonNull
    @Override
    public TimeLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_timeline, parent, false);
        return new TimeLineViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeLineViewHolder holder, int position) {
        TimeLineModel timeLineModel = mFeedList.get(position);

        // INACTIVE gets a gray marker and ACTIVE a black one through VectorDrawableUtils; every
        // other status uses the default marker drawable with the black color passed separately.
        switch (timeLineModel.getStatus()) {
            case INACTIVE:
                holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_inactive_timeline, android.R.color.darker_gray));
                break;
            case ACTIVE:
                holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_active_timeline, R.color.colorBlack));
                break;
            default:
                holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker_timeline), ContextCompat.getColor(mContext, R.color.colorBlack));
                break;
        }

        if (!timeLineModel.getDate().isEmpty()) {
            // The date is read as "yyyy-MM-dd HH:mm", written as "hh:mm a, " and followed by the
            // duration. Setting the visibility in both branches keeps a recycled row from showing
            // a date it had before.
            holder.mDate.setVisibility(View.VISIBLE);
            String fechas = DateTimeUtils.parseDateTime(timeLineModel.getDate(), "yyyy-MM-dd HH:mm", "hh:mm a, ");
            fechas += timeLineModel.getDuration();
            holder.mDate.setText(fechas);
        } else
            holder.mDate.setVisibility(View.GONE);

        //Verificamos si el mensaje contiene HTML
        String msg = timeLineModel.getMessage();
        // Only text containing "</font>" is parsed as HTML, with its line breaks kept. Other markup
        // is shown literally.
        boolean contieneHTML = msg.contains("</font>");
        if(contieneHTML){
            //Mostramos el HTML convertido
            holder.mMessage.setText(Html.fromHtml(msg.replace("\n", "<br>")));
        }
        else {

            //Mostramos el texto
            holder.mMessage.setText(msg);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (mFeedList != null ? mFeedList.size() : 0);
    }

}
