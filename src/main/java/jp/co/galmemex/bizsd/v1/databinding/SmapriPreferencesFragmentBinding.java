/*
 * Binds the views of the smapri_preferences_fragment layout. Either inflate method builds the
 * layout and passes its root to bind. bind finds the preferencesFragment FrameLayout and the txtOK
 * TextView by ID and keeps them with the LinearLayout root, which getRoot returns.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class SmapriPreferencesFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout preferencesFragment;

  @NonNull
  public final TextView txtOK;

  private SmapriPreferencesFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout preferencesFragment, @NonNull TextView txtOK) {
    this.rootView = rootView;
    this.preferencesFragment = preferencesFragment;
    this.txtOK = txtOK;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmapriPreferencesFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmapriPreferencesFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added afterwards, so bind gets the layout
    // itself and not the parent. Passing attachToParent true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.smapri_preferences_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmapriPreferencesFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the ID of the first missing
    // child. The exception below reports that ID by its resource name.
    missingId: {
      id = R.id.preferencesFragment;
      FrameLayout preferencesFragment = ViewBindings.findChildViewById(rootView, id);
      if (preferencesFragment == null) {
        break missingId;
      }

      id = R.id.txtOK;
      TextView txtOK = ViewBindings.findChildViewById(rootView, id);
      if (txtOK == null) {
        break missingId;
      }

      // The cast means bind only accepts a root view that is a LinearLayout.
      return new SmapriPreferencesFragmentBinding((LinearLayout) rootView, preferencesFragment,
          txtOK);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
