/*
 * Butter Knife binding for ScanActivity. It finds the scanner view, light icon and no-network
 * layout, and wires a click on the returns view to backAction; unbind drops the fields and the
 * listener.
 */
package com.brilarix.csht.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilarix.csht.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity_ViewBinding implements Unbinder {
  private ScanActivity target;

  /**
   * Kept so unbind can remove the click listener set on it.
   */
  private View returnsView;

  @UiThread
  public ScanActivity_ViewBinding(ScanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanActivity_ViewBinding(final ScanActivity target, View source) {
    this.target = target;

    View view;
    target.scannerView = Utils.findRequiredViewAsType(source, R.id.scan_view, "field 'scannerView'", ZXingScannerView.class);
    target.light = Utils.findRequiredViewAsType(source, R.id.light, "field 'light'", ImageView.class);
    target.rl_no_network = Utils.findRequiredViewAsType(source, R.id.no_network, "field 'rl_no_network'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.returns, "method 'backAction'");
    returnsView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the first one has been handled,
    // so a double tap calls backAction once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerView = null;
    target.light = null;
    target.rl_no_network = null;

    // Removing the listener drops its reference to the activity, which the anonymous class holds
    // through target.
    returnsView.setOnClickListener(null);
    returnsView = null;
  }
}
