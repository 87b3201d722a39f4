/*
 * Wraps the inflated numberinput_popup layout, a RelativeLayout holding a clear text view and
 * fourteen buttons numbered 0 through 13, each exposed as a typed non-null field. inflate builds
 * the view tree and passes it to bind, which fetches each required child by id in a fixed
 * sequence. It constructs the binding only when all fifteen views are found, and otherwise throws
 * with the name of the first id that is absent. The constructor's arguments arrive in the same
 * sequence bind uses, so field and argument order must match when views are added.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class NumberinputPopupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView clear;

  /**
   * Buttons follow text order of their ids (0, 1, 10, 11, 12, 13, 2 through 9), not numeric order;
   * the constructor and bind use the same sequence.
   */
  @NonNull
  public final AppCompatButton numberinputBt0;

  @NonNull
  public final AppCompatButton numberinputBt1;

  @NonNull
  public final AppCompatButton numberinputBt10;

  @NonNull
  public final AppCompatButton numberinputBt11;

  @NonNull
  public final AppCompatButton numberinputBt12;

  @NonNull
  public final AppCompatButton numberinputBt13;

  @NonNull
  public final AppCompatButton numberinputBt2;

  @NonNull
  public final AppCompatButton numberinputBt3;

  @NonNull
  public final AppCompatButton numberinputBt4;

  @NonNull
  public final AppCompatButton numberinputBt5;

  @NonNull
  public final AppCompatButton numberinputBt6;

  @NonNull
  public final AppCompatButton numberinputBt7;

  @NonNull
  public final AppCompatButton numberinputBt8;

  @NonNull
  public final AppCompatButton numberinputBt9;

  /**
   * Positional parameters all share the AppCompatButton type, so swapping two arguments would
   * still compile while binding the wrong button to a field.
   */
  private NumberinputPopupBinding(@NonNull RelativeLayout rootView, @NonNull TextView clear,
      @NonNull AppCompatButton numberinputBt0, @NonNull AppCompatButton numberinputBt1,
      @NonNull AppCompatButton numberinputBt10, @NonNull AppCompatButton numberinputBt11,
      @NonNull AppCompatButton numberinputBt12, @NonNull AppCompatButton numberinputBt13,
      @NonNull AppCompatButton numberinputBt2, @NonNull AppCompatButton numberinputBt3,
      @NonNull AppCompatButton numberinputBt4, @NonNull AppCompatButton numberinputBt5,
      @NonNull AppCompatButton numberinputBt6, @NonNull AppCompatButton numberinputBt7,
      @NonNull AppCompatButton numberinputBt8, @NonNull AppCompatButton numberinputBt9) {
    this.rootView = rootView;
    this.clear = clear;
    this.numberinputBt0 = numberinputBt0;
    this.numberinputBt1 = numberinputBt1;
    this.numberinputBt10 = numberinputBt10;
    this.numberinputBt11 = numberinputBt11;
    this.numberinputBt12 = numberinputBt12;
    this.numberinputBt13 = numberinputBt13;
    this.numberinputBt2 = numberinputBt2;
    this.numberinputBt3 = numberinputBt3;
    this.numberinputBt4 = numberinputBt4;
    this.numberinputBt5 = numberinputBt5;
    this.numberinputBt6 = numberinputBt6;
    this.numberinputBt7 = numberinputBt7;
    this.numberinputBt8 = numberinputBt8;
    this.numberinputBt9 = numberinputBt9;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NumberinputPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NumberinputPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, provides layout parameters during inflation; the root is added to it
    // only when attachToParent is true, which makes a non-null parent a precondition in that case.
    View root = inflater.inflate(R.layout.numberinput_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NumberinputPopupBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id unchanged, skipping every later check, so
    // at most one missing view is named per call.
    missingId: {
      id = R.id.clear;
      TextView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.numberinput_bt0;
      AppCompatButton numberinputBt0 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt0 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt1;
      AppCompatButton numberinputBt1 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt1 == null) {
        break missingId;
      }

      // Because bt10 through bt13 are checked before bt2, a layout missing both numberinput_bt2
      // and numberinput_bt11 reports numberinput_bt11.
      id = R.id.numberinput_bt10;
      AppCompatButton numberinputBt10 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt10 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt11;
      AppCompatButton numberinputBt11 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt11 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt12;
      AppCompatButton numberinputBt12 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt12 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt13;
      AppCompatButton numberinputBt13 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt13 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt2;
      AppCompatButton numberinputBt2 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt2 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt3;
      AppCompatButton numberinputBt3 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt3 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt4;
      AppCompatButton numberinputBt4 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt4 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt5;
      AppCompatButton numberinputBt5 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt5 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt6;
      AppCompatButton numberinputBt6 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt6 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt7;
      AppCompatButton numberinputBt7 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt7 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt8;
      AppCompatButton numberinputBt8 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt8 == null) {
        break missingId;
      }

      id = R.id.numberinput_bt9;
      AppCompatButton numberinputBt9 = ViewBindings.findChildViewById(rootView, id);
      if (numberinputBt9 == null) {
        break missingId;
      }

      // The RelativeLayout cast is made only after all fifteen lookups succeed, so a root of
      // another type throws ClassCastException here instead of a missing-view error.
      return new NumberinputPopupBinding((RelativeLayout) rootView, clear, numberinputBt0,
          numberinputBt1, numberinputBt10, numberinputBt11, numberinputBt12, numberinputBt13,
          numberinputBt2, numberinputBt3, numberinputBt4, numberinputBt5, numberinputBt6,
          numberinputBt7, numberinputBt8, numberinputBt9);
    }
    // Example message: "Missing required view with ID: jp.co.galmemex.bizsd.v1:id/numberinput_bt10".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than null returned, so the caller never gets a
    // binding with an empty field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
