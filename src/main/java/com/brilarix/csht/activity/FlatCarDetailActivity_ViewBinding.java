/*
 * Connects a FlatCarDetailActivity to the views of its layout and later releases them. The
 * constructor looks up each view by resource id under a root view and stores it in a field of the
 * activity. For clickable views it also installs a debouncing listener that calls the matching
 * activity method. Views that carry a listener are kept in this object's own fields as well,
 * because unbind needs them to detach the listeners after the activity's fields are cleared.
 * Binding must happen after the layout is set, and unbind may be called once.
 */
package com.brilarix.csht.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.baidu.mapapi.map.TextureMapView;
import com.brilarix.csht.R;

public class FlatCarDetailActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets this to null, which is how a second unbind
   * call is detected.
   */
  private FlatCarDetailActivity target;

  /**
   * Kept only so unbind can remove this view's click listener. The same holds for each View field
   * below.
   */
  private View btnChangefullView;

  private View btnChangenotfullView;

  private View btnCancelView;

  private View btnCommitView;

  private View btnBeginView;

  private View detailTvShuaxinView;

  private View btnCancelbothView;

  private View btnCommitbothView;

  private View detailCloseView;

  private View detailBigView;

  private View detailSmallView;

  private View detailResetView;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set or the required lookups fail.
   */
  @UiThread
  public FlatCarDetailActivity_ViewBinding(FlatCarDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Fills the activity's view fields from source. Each required lookup throws if the id is missing
   * under source, and each cast throws if the view is not of the stated class. The quoted strings
   * only name the field or method in that error message.
   */
  @UiThread
  public FlatCarDetailActivity_ViewBinding(final FlatCarDetailActivity target, View source) {
    this.target = target;

    // Reused holder for every view that also gets a click listener.
    View view;
    target.detail_map = Utils.findRequiredViewAsType(source, R.id.detail_map, "field 'detail_map'", FrameLayout.class);
    target.detail_info = Utils.findRequiredViewAsType(source, R.id.detail_info, "field 'detail_info'", FrameLayout.class);
    // Calling findRequiredView and castView separately, rather than findRequiredViewAsType, keeps
    // the untyped view so the listener can be attached to it and stored.
    view = Utils.findRequiredView(source, R.id.btn_changefull, "field 'btn_changefull' and method 'changeFull'");
    target.btn_changefull = Utils.castView(view, R.id.btn_changefull, "field 'btn_changefull'", ImageView.class);
    btnChangefullView = view;
    // The debouncing listener drops a tap that arrives before the re-enable posted by the previous
    // click has run, so a quick double tap calls changeFull once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeFull();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_changenotfull, "field 'btn_changenotfull' and method 'changenoFull'");
    target.btn_changenotfull = Utils.castView(view, R.id.btn_changenotfull, "field 'btn_changenotfull'", ImageView.class);
    btnChangenotfullView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changenoFull();
      }
    });
    target.detail_lv_info = Utils.findRequiredViewAsType(source, R.id.detail_lv_info, "field 'detail_lv_info'", ListView.class);
    target.layout_detail_btn = Utils.findRequiredViewAsType(source, R.id.layout_detail_btn, "field 'layout_detail_btn'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btn_cancel' and method 'doOrderCancel'");
    target.btn_cancel = Utils.castView(view, R.id.btn_cancel, "field 'btn_cancel'", Button.class);
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doOrderCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_commit, "field 'btn_commit' and method 'doOrderCommit'");
    target.btn_commit = Utils.castView(view, R.id.btn_commit, "field 'btn_commit'", Button.class);
    btnCommitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doOrderCommit();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_begin, "field 'btn_begin' and method 'doComfirmOrder'");
    target.btn_begin = Utils.castView(view, R.id.btn_begin, "field 'btn_begin'", Button.class);
    btnBeginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doComfirmOrder();
      }
    });
    // btn_begining is only stored as a field and gets no click listener, unlike btn_begin.
    target.btn_begining = Utils.findRequiredViewAsType(source, R.id.btn_begining, "field 'btn_begining'", Button.class);
    // The field mMapView is filled from the detail_mapview id, so the field name and the id name
    // differ here.
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.detail_mapview, "field 'mMapView'", TextureMapView.class);
    target.detail_tv_time = Utils.findRequiredViewAsType(source, R.id.detail_tv_time, "field 'detail_tv_time'", TextView.class);
    view = Utils.findRequiredView(source, R.id.detail_tv_shuaxin, "field 'detail_tv_shuaxin' and method 'shuaxinMdd'");
    target.detail_tv_shuaxin = Utils.castView(view, R.id.detail_tv_shuaxin, "field 'detail_tv_shuaxin'", TextView.class);
    detailTvShuaxinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shuaxinMdd();
      }
    });
    target.detail_ll_map = Utils.findRequiredViewAsType(source, R.id.detail_ll_map, "field 'detail_ll_map'", LinearLayout.class);
    target.btn_both = Utils.findRequiredViewAsType(source, R.id.btn_both, "field 'btn_both'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_cancelboth, "field 'btn_cancelboth' and method 'doOrderCancelBoth'");
    target.btn_cancelboth = Utils.castView(view, R.id.btn_cancelboth, "field 'btn_cancelboth'", Button.class);
    btnCancelbothView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doOrderCancelBoth();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_commitboth, "field 'btn_commitboth' and method 'doOrderCommitBoth'");
    target.btn_commitboth = Utils.castView(view, R.id.btn_commitboth, "field 'btn_commitboth'", Button.class);
    btnCommitbothView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doOrderCommitBoth();
      }
    });
    // The next four views bind only a click method. The activity keeps no field for them, so in
    // unbind they appear only as listener removals.
    view = Utils.findRequiredView(source, R.id.detail_close, "method 'closeAcitity'");
    detailCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeAcitity();
      }
    });
    view = Utils.findRequiredView(source, R.id.detail_big, "method 'setMapBig'");
    detailBigView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMapBig();
      }
    });
    view = Utils.findRequiredView(source, R.id.detail_small, "method 'setMapSmall'");
    detailSmallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMapSmall();
      }
    });
    view = Utils.findRequiredView(source, R.id.detail_reset, "method 'setMapReset'");
    detailResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setMapReset();
      }
    });
  }

  /**
   * Undoes the constructor's work. CallSuper requires any subclass override to call this too.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Copying target to a local and clearing the field first means a second call hits the null
    // check and throws instead of clearing twice.
    FlatCarDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields stops the activity from holding its view tree. Any later use of them
    // in the activity sees null.
    target.detail_map = null;
    target.detail_info = null;
    target.btn_changefull = null;
    target.btn_changenotfull = null;
    target.detail_lv_info = null;
    target.layout_detail_btn = null;
    target.btn_cancel = null;
    target.btn_commit = null;
    target.btn_begin = null;
    target.btn_begining = null;
    target.mMapView = null;
    target.detail_tv_time = null;
    target.detail_tv_shuaxin = null;
    target.detail_ll_map = null;
    target.btn_both = null;
    target.btn_cancelboth = null;
    target.btn_commitboth = null;

    // Each listener is detached before its stored view is dropped, since the anonymous listeners
    // reference the activity.
    btnChangefullView.setOnClickListener(null);
    btnChangefullView = null;
    btnChangenotfullView.setOnClickListener(null);
    btnChangenotfullView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnCommitView.setOnClickListener(null);
    btnCommitView = null;
    btnBeginView.setOnClickListener(null);
    btnBeginView = null;
    detailTvShuaxinView.setOnClickListener(null);
    detailTvShuaxinView = null;
    btnCancelbothView.setOnClickListener(null);
    btnCancelbothView = null;
    btnCommitbothView.setOnClickListener(null);
    btnCommitbothView = null;
    detailCloseView.setOnClickListener(null);
    detailCloseView = null;
    detailBigView.setOnClickListener(null);
    detailBigView = null;
    detailSmallView.setOnClickListener(null);
    detailSmallView = null;
    detailResetView.setOnClickListener(null);
    detailResetView = null;
  }
}
