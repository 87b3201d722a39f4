/*
 * Gives typed access to the root_fragment layout: its RelativeLayout root, the BIZContainerLayout
 * and the BIZStatusBarView. The inflate overloads create the layout and hand its root to bind.
 * bind finds the two children by ID and throws NullPointerException naming the first ID that is
 * missing.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.ui.BIZStatusBarView;
import jp.co.galmemex.bizsd.v1.R;
import jp.co.galmemex.bizsd.widget.BIZContainerLayout;

/**
 * Holds the views of the root_fragment layout.
 */
public final class RootFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BIZContainerLayout container;

  /**
   * The same object as getRoot, because bind takes it from the given view itself rather than by an
   * ID lookup.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final BIZStatusBarView statusBar;

  private RootFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull BIZContainerLayout container, @NonNull RelativeLayout root,
      @NonNull BIZStatusBarView statusBar) {
    this.rootView = rootView;
    this.container = container;
    this.root = root;
    this.statusBar = statusBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RootFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RootFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.root_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RootFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      BIZContainerLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // Casting throws ClassCastException when the given view is not a RelativeLayout; the lookups
      // around it search below the root.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.statusBar;
      BIZStatusBarView statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      return new RootFragmentBinding((RelativeLayout) rootView, container, root, statusBar);
    }
    // Reached only by a break above; id then holds the ID of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
