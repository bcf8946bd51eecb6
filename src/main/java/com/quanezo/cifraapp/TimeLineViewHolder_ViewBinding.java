/*
 * Binds three views of a timeline row into the fields of a TimeLineViewHolder and clears them
 * again. The constructor finds each view by id in the source view and assigns it to the holder.
 * unbind may run only once, since a second call throws.
 */
package com.quanezo.cifraapp;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.vipulasri.timelineview.TimelineView;

public class TimeLineViewHolder_ViewBinding implements Unbinder {
  private TimeLineViewHolder target;

  @UiThread
  public TimeLineViewHolder_ViewBinding(TimeLineViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another type, and the
    // quoted field name goes into that error message.
    target.mDate = Utils.findRequiredViewAsType(source, R.id.text_timeline_date, "field 'mDate'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.text_timeline_title, "field 'mMessage'", TextView.class);
    target.mTimelineView = Utils.findRequiredViewAsType(source, R.id.time_markertimeline, "field 'mTimelineView'", TimelineView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimeLineViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null before clearing the fields makes any later unbind hit the check
    // above.
    this.target = null;

    target.mDate = null;
    target.mMessage = null;
    target.mTimelineView = null;
  }
}
