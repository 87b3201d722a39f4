/*
 * Wraps the inflated main_activity layout, whose root is a DrawerLayout holding two
 * FragmentContainerView slots, so callers reach those views as typed fields. Both inflate
 * overloads end in bind, which checks each required container in turn. It builds an instance only
 * when every one is present, and otherwise throws an exception naming the first id it could not
 * find.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Holds the same object as rootView, because bind fills it by casting the root itself rather
   * than searching among the root's descendants.
   */
  @NonNull
  public final DrawerLayout mainActivity;

  @NonNull
  public final FragmentContainerView rootFragmentContainer;

  @NonNull
  public final FragmentContainerView sideMenuFragmentContainer;

  private MainActivityBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout mainActivity, @NonNull FragmentContainerView rootFragmentContainer,
      @NonNull FragmentContainerView sideMenuFragmentContainer) {
    this.rootView = rootView;
    this.mainActivity = mainActivity;
    this.rootFragmentContainer = rootFragmentContainer;
    this.sideMenuFragmentContainer = sideMenuFragmentContainer;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards keeps the layout's own root
    // as the returned view; when attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast instead of looked up, so a root of any other type fails here with
      // ClassCastException before any id is checked.
      DrawerLayout mainActivity = (DrawerLayout) rootView;

      id = R.id.root_fragment_container;
      FragmentContainerView rootFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (rootFragmentContainer == null) {
        break missingId;
      }

      id = R.id.side_menu_fragment_container;
      FragmentContainerView sideMenuFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (sideMenuFragmentContainer == null) {
        break missingId;
      }

      return new MainActivityBinding((DrawerLayout) rootView, mainActivity, rootFragmentContainer,
          sideMenuFragmentContainer);
    }
    // Reached only by a break, with id still set to the lookup that failed; if only the side menu
    // container is absent, the message ends in id/side_menu_fragment_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
