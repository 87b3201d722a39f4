/*
 * Gives typed access to the six child views of the shortcut_create_dialog layout under a
 * LinearLayout root: a button, two spinners, an image view and two edit texts. The inflate
 * overloads create the layout and pass its root to bind. bind looks each view up by ID in field
 * order and builds the holder only when all six are found. A layout lacking any of these IDs
 * therefore fails in bind rather than leaving a field empty.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * Holds the views of the shortcut_create_dialog layout.
 */
public final class ShortcutCreateDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnQr;

  @NonNull
  public final Spinner coredumpMode;

  @NonNull
  public final Spinner shortcutBookmarkList;

  @NonNull
  public final ImageView shortcutIcon;

  @NonNull
  public final EditText shortcutName;

  @NonNull
  public final EditText shortcutUrl;

  private ShortcutCreateDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnQr,
      @NonNull Spinner coredumpMode, @NonNull Spinner shortcutBookmarkList,
      @NonNull ImageView shortcutIcon, @NonNull EditText shortcutName,
      @NonNull EditText shortcutUrl) {
    this.rootView = rootView;
    this.btnQr = btnQr;
    this.coredumpMode = coredumpMode;
    this.shortcutBookmarkList = shortcutBookmarkList;
    this.shortcutIcon = shortcutIcon;
    this.shortcutName = shortcutName;
    this.shortcutUrl = shortcutUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShortcutCreateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutCreateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added with addView only when asked, so the dialog's
    // root is what gets bound in both cases; inflating with attachToRoot true would return the
    // parent instead.
    View root = inflater.inflate(R.layout.shortcut_create_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutCreateDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups stop at the first missing view: with btnQr present but coredumpMode absent, id is
      // left at coredumpMode and the exception names it.
      id = R.id.btnQr;
      Button btnQr = ViewBindings.findChildViewById(rootView, id);
      if (btnQr == null) {
        break missingId;
      }

      id = R.id.coredumpMode;
      Spinner coredumpMode = ViewBindings.findChildViewById(rootView, id);
      if (coredumpMode == null) {
        break missingId;
      }

      id = R.id.shortcutBookmarkList;
      Spinner shortcutBookmarkList = ViewBindings.findChildViewById(rootView, id);
      if (shortcutBookmarkList == null) {
        break missingId;
      }

      id = R.id.shortcutIcon;
      ImageView shortcutIcon = ViewBindings.findChildViewById(rootView, id);
      if (shortcutIcon == null) {
        break missingId;
      }

      id = R.id.shortcutName;
      EditText shortcutName = ViewBindings.findChildViewById(rootView, id);
      if (shortcutName == null) {
        break missingId;
      }

      id = R.id.shortcutUrl;
      EditText shortcutUrl = ViewBindings.findChildViewById(rootView, id);
      if (shortcutUrl == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new ShortcutCreateDialogBinding((LinearLayout) rootView, btnQr, coredumpMode,
          shortcutBookmarkList, shortcutIcon, shortcutName, shortcutUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
