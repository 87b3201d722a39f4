/*
 * Wraps one inflated navigation_drawer_default layout, a LinearLayout root holding a content area,
 * title and description texts, a sub text and a switch. inflate creates the view tree and hands it
 * to bind. bind resolves the five required child ids in a fixed order and returns a binding only
 * when all of them are present. Otherwise it throws at the first id it cannot find.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class NavigationDrawerDefaultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout contentView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final Switch subSwitch;

  @NonNull
  public final TextView subText;

  @NonNull
  public final TextView titleTextView;

  private NavigationDrawerDefaultBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout contentView, @NonNull TextView descriptionTextView,
      @NonNull Switch subSwitch, @NonNull TextView subText, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.contentView = contentView;
    this.descriptionTextView = descriptionTextView;
    this.subSwitch = subSwitch;
    this.subText = subText;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationDrawerDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent's layout parameters apply without
    // attaching yet; attachment happens only when attachToParent is true, and then parent must not
    // be null.
    View root = inflater.inflate(R.layout.navigation_drawer_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationDrawerDefaultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order: contentView, descriptionTextView, subSwitch, subText,
      // titleTextView; if both subText and titleTextView are missing, only subText is reported.
      id = R.id.contentView;
      RelativeLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.subSwitch;
      Switch subSwitch = ViewBindings.findChildViewById(rootView, id);
      if (subSwitch == null) {
        break missingId;
      }

      id = R.id.subText;
      TextView subText = ViewBindings.findChildViewById(rootView, id);
      if (subText == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass, so a root that is not a LinearLayout throws
      // ClassCastException here rather than the missing-view exception.
      return new NavigationDrawerDefaultBinding((LinearLayout) rootView, contentView,
          descriptionTextView, subSwitch, subText, titleTextView);
    }
    // Example message: "Missing required view with ID: jp.co.galmemex.bizsd.v1:id/subSwitch".
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric id back into package, type and entry name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
