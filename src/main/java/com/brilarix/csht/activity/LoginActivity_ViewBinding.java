/*
 * Connects LoginActivity's annotated fields to the views in its layout and routes clicks on the
 * forgot-password text and the login button to wjmm and loginAction. Construction fills the fields
 * and sets the listeners; unbind reverses both and can run only once.
 */
package com.brilarix.csht.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilarix.csht.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View textWjmmView;

  private View loginBtnView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Looks the views up under the activity's decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw when an id is missing or the view has another type, and name the
    // field in the message.
    target.phoneEdit = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phoneEdit'", EditText.class);
    target.passwordEdit = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.text_wjmm, "field 'text_wjmm' and method 'wjmm'");
    target.text_wjmm = Utils.castView(view, R.id.text_wjmm, "field 'text_wjmm'", TextView.class);
    // The clicked views are kept so that unbind can remove their listeners after the target's
    // fields are cleared.
    textWjmmView = view;
    // The debouncing listener drops further clicks that arrive before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.wjmm();
      }
    });
    target.rl_login = Utils.findRequiredViewAsType(source, R.id.rl_login, "field 'rl_login'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.login_btn, "field 'login_btn' and method 'loginAction'");
    target.login_btn = Utils.castView(view, R.id.login_btn, "field 'login_btn'", Button.class);
    loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneEdit = null;
    target.passwordEdit = null;
    target.text_wjmm = null;
    target.rl_login = null;
    target.login_btn = null;

    textWjmmView.setOnClickListener(null);
    textWjmmView = null;
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
  }
}
