/*
 * Gives typed access to the four child views of the popup_menu_row layout under its LinearLayout
 * root. The inflate overloads create the row and pass its root to bind, which looks up each child
 * by ID. bind builds the holder only when all four are found, so a holder never lacks a view. bind
 * also works on a row inflated elsewhere.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * Holds the views of the popup_menu_row layout, one row of BIZPopupMenu.
 */
public final class PopupMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final TextView nextMark;

  @NonNull
  public final View separatorLine;

  @NonNull
  public final CheckedTextView titleTextView;

  private PopupMenuRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentView,
      @NonNull TextView nextMark, @NonNull View separatorLine,
      @NonNull CheckedTextView titleTextView) {
    this.rootView = rootView;
    this.contentView = contentView;
    this.nextMark = nextMark;
    this.separatorLine = separatorLine;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the row's root give it no layout params until it
    // is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached, so the parent only supplies layout params, and it is added
    // afterwards only when attachToParent is true; bind then gets the row's own root in both
    // cases.
    View root = inflater.inflate(R.layout.popup_menu_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMenuRowBinding bind(@NonNull View rootView) {
    // id is reset before each lookup, so after a break it holds the first missing ID and the
    // exception names that view.
    int id;
    missingId: {
      id = R.id.contentView;
      LinearLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.nextMark;
      TextView nextMark = ViewBindings.findChildViewById(rootView, id);
      if (nextMark == null) {
        break missingId;
      }

      id = R.id.separatorLine;
      View separatorLine = ViewBindings.findChildViewById(rootView, id);
      if (separatorLine == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      CheckedTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new PopupMenuRowBinding((LinearLayout) rootView, contentView, nextMark,
          separatorLine, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
