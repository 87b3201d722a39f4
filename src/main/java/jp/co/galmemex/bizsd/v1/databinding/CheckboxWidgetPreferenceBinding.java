/*
 * Binds the checkbox_widget_preference layout, whose root view is itself the CheckBox, so rootView
 * and checkbox refer to the same object. Both inflate overloads inflate the layout and hand the
 * root to bind. bind casts the root without looking up any child, so it fails only on a null root
 * or on a root that is not a CheckBox.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import jp.co.galmemex.bizsd.v1.R;

/**
 * Checkbox付きの1要素である {@link CheckBox}
 */
public final class CheckboxWidgetPreferenceBinding implements ViewBinding {
  /**
   * このViewのルートView
   */
  @NonNull
  private final CheckBox rootView;

  /**
   * チェックボックス
   */
  @NonNull
  public final CheckBox checkbox;

  private CheckboxWidgetPreferenceBinding(@NonNull CheckBox rootView, @NonNull CheckBox checkbox) {
    this.rootView = rootView;
    this.checkbox = checkbox;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckboxWidgetPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckboxWidgetPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than the
    // parent. That root is added afterwards when asked, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.checkbox_widget_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckboxWidgetPreferenceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No ID lookup happens here, and a root of any other class throws ClassCastException at this
    // cast.
    CheckBox checkbox = (CheckBox) rootView;

    return new CheckboxWidgetPreferenceBinding((CheckBox) rootView, checkbox);
  }
}
