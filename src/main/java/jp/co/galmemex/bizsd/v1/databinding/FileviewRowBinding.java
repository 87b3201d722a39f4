/*
 * Binds the fileview_row layout, whose RelativeLayout root also fills the RelativeLayout1 field.
 * bind casts the root once, then finds the icon ImageView and the txtName TextView among its
 * descendants. It throws a NullPointerException naming the first ID it cannot find.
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
 * File選択画面のファイル要素を表示
 */
public final class FileviewRowBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as RelativeLayout1.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Not looked up by ID: bind assigns the root view itself, so this always equals rootView.
   */
  @NonNull
  public final RelativeLayout RelativeLayout1;

  /**
   * 種別アイコン
   */
  @NonNull
  public final ImageView icon;

  /**
   * 表示名
   */
  @NonNull
  public final TextView txtName;

  private FileviewRowBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout RelativeLayout1, @NonNull ImageView icon,
      @NonNull TextView txtName) {
    this.rootView = rootView;
    this.RelativeLayout1 = RelativeLayout1;
    this.icon = icon;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileviewRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileviewRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false sizes the root from its XML layout params without
    // adding it to that parent.
    View root = inflater.inflate(R.layout.fileview_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileviewRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a RelativeLayout throws
      // ClassCastException before the child IDs are checked.
      RelativeLayout RelativeLayout1_ = (RelativeLayout) rootView;

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      return new FileviewRowBinding((RelativeLayout) rootView, RelativeLayout1_, icon, txtName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
