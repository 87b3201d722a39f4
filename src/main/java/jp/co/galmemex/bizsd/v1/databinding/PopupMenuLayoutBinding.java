/*
 * Wraps the inflated popup_menu_layout, a LinearLayout root with a title bar, back button, title
 * text and a ListView, and exposes those four children as typed fields. inflate creates the view
 * tree and hands it to bind. bind looks up each child by id in a fixed order and builds the
 * binding only if all four exist. Otherwise it throws with the name of the first id not found.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class PopupMenuLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnBack;

  @NonNull
  public final LinearLayout layoutTitle;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView txtTitle;

  private PopupMenuLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnBack, @NonNull LinearLayout layoutTitle,
      @NonNull ListView list, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.layoutTitle = layoutTitle;
    this.list = list;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and attaching afterwards keeps the returned root as the
    // layout's own view; if attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.popup_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMenuLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked in the order btnBack, layoutTitle, list, txtTitle; with both list and txtTitle
      // absent, only list is named in the exception.
      id = R.id.btnBack;
      AppCompatButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.layoutTitle;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root is cast after all lookups pass, so a root that is not a LinearLayout throws
      // ClassCastException rather than the missing-view exception.
      return new PopupMenuLayoutBinding((LinearLayout) rootView, btnBack, layoutTitle, list,
          txtTitle);
    }
    // Reached only by a break, so id holds the failed lookup's id; getResourceName turns it into a
    // readable package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
