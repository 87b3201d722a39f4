/*
 * Binds the listbox_row layout, whose RelativeLayout root also serves as listBoxLayout. bind finds
 * the icon ImageView and the txtName TextView beneath the root and takes listBoxLayout from the
 * root by cast. It throws a NullPointerException naming the first child ID not found.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * リストボックスの行要素を表す
 */
public final class ListboxRowBinding implements ViewBinding {
  /**
   * Returned by getRoot and always the same object as listBoxLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * 当該リスト要素を示すアイコン
   */
  @NonNull
  public final ImageView icon;

  /**
   * 当該リスト要素
   */
  @NonNull
  public final RelativeLayout listBoxLayout;

  /**
   * 当該リスト要素を説明する文言
   */
  @NonNull
  public final TextView txtName;

  private ListboxRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageView icon,
      @NonNull RelativeLayout listBoxLayout, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.icon = icon;
    this.listBoxLayout = listBoxLayout;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListboxRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListboxRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added to parent only on request, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.listbox_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListboxRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // Between the two lookups the root is cast rather than searched, so listBoxLayout never
      // triggers the missing-ID error. A root that is not a RelativeLayout throws
      // ClassCastException here, once icon has been found.
      RelativeLayout listBoxLayout = (RelativeLayout) rootView;

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      return new ListboxRowBinding((RelativeLayout) rootView, icon, listBoxLayout, txtName);
    }
    // For example, a row without txtName reaches here with id equal to R.id.txtName, and the
    // message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
