/*
 * Binds the expandable_listbox_row layout, a FrameLayout root beneath which five views are found
 * by ID: two icons, a RelativeLayout, a mask FrameLayout and a name text. bind resolves them in a
 * fixed order and builds the binding only when all are present, naming the first missing ID in a
 * NullPointerException. The inflate overloads create the tree from the layout resource and defer
 * to bind, so all three entry points apply the same checks.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * ExpandableListbox（リストボックス）の表示内容
 */
public final class ExpandableListboxRowBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout and returned by getRoot. maskLayout is found
   * among the root's descendants, so it is a different view from this one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * 左側アイコン
   */
  @NonNull
  public final ImageView iconLeft;

  /**
   * 右側アイコン
   */
  @NonNull
  public final ImageView iconRight;

  /**
   * ExpandListboxの領域
   */
  @NonNull
  public final RelativeLayout listBoxLayout;

  /**
   * マスク用レイアウト
   */
  @NonNull
  public final FrameLayout maskLayout;

  /**
   * 表示名
   */
  @NonNull
  public final TextView txtName;

  private ExpandableListboxRowBinding(@NonNull FrameLayout rootView, @NonNull ImageView iconLeft,
      @NonNull ImageView iconRight, @NonNull RelativeLayout listBoxLayout,
      @NonNull FrameLayout maskLayout, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.iconLeft = iconLeft;
    this.iconRight = iconRight;
    this.listBoxLayout = listBoxLayout;
    this.maskLayout = maskLayout;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandableListboxRowBinding inflate(@NonNull LayoutInflater inflater) {
    // A non-null parent would let the inflater build layout params from the root's XML attributes
    // even without attaching; this overload passes none.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandableListboxRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the row root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.expandable_listbox_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandableListboxRowBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out skips the constructor, so reaching the return below is the only way to obtain a
    // binding.
    missingId: {
      id = R.id.icon_left;
      ImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
      if (iconLeft == null) {
        break missingId;
      }

      id = R.id.icon_right;
      ImageView iconRight = ViewBindings.findChildViewById(rootView, id);
      if (iconRight == null) {
        break missingId;
      }

      id = R.id.listBoxLayout;
      RelativeLayout listBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (listBoxLayout == null) {
        break missingId;
      }

      id = R.id.maskLayout;
      FrameLayout maskLayout = ViewBindings.findChildViewById(rootView, id);
      if (maskLayout == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // The root is cast last: a root that is not a FrameLayout passes all five lookups and then
      // throws ClassCastException here.
      return new ExpandableListboxRowBinding((FrameLayout) rootView, iconLeft, iconRight,
          listBoxLayout, maskLayout, txtName);
    }
    // For example, if maskLayout were absent, id equals R.id.maskLayout at this point and the
    // message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
