/*
 * Wraps the inflated open_confirm_dialog layout, a ScrollView with an image, a package-name label,
 * a no-confirm checkbox and supporting text views. The two inflate overloads create the views, and
 * bind turns an existing view tree into a binding. It resolves the required child ids in a fixed
 * order and builds the binding only when all of them resolve. A missing id stops the checks and is
 * reported by its resource name in a NullPointerException.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class OpenConfirmDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView OPENCONFIRMDIALOGIMAGE;

  @NonNull
  public final CheckBox OPENCONFIRMDIALOGNOCONFIRM;

  @NonNull
  public final TextView OPENCONFIRMDIALOGPACKAGENAME;

  @NonNull
  public final RelativeLayout relativeLayout1;

  /**
   * Refers to the root itself, the same object as rootView, so it is never looked up and never
   * reported missing.
   */
  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView5;

  private OpenConfirmDialogBinding(@NonNull ScrollView rootView,
      @NonNull ImageView OPENCONFIRMDIALOGIMAGE, @NonNull CheckBox OPENCONFIRMDIALOGNOCONFIRM,
      @NonNull TextView OPENCONFIRMDIALOGPACKAGENAME, @NonNull RelativeLayout relativeLayout1,
      @NonNull ScrollView scrollView1, @NonNull TextView textView1, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.OPENCONFIRMDIALOGIMAGE = OPENCONFIRMDIALOGIMAGE;
    this.OPENCONFIRMDIALOGNOCONFIRM = OPENCONFIRMDIALOGNOCONFIRM;
    this.OPENCONFIRMDIALOGPACKAGENAME = OPENCONFIRMDIALOGPACKAGENAME;
    this.relativeLayout1 = relativeLayout1;
    this.scrollView1 = scrollView1;
    this.textView1 = textView1;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static OpenConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OpenConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent for layout parameters but not attached by the inflater;
    // it is added only when attachToParent is true, and a null parent then throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.open_confirm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OpenConfirmDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checks run image, checkbox, package name, relativeLayout1, textView1, textView5; the first
      // that is absent ends the block with id left pointing at it.
      id = R.id.OPEN_CONFIRM_DIALOG_IMAGE;
      ImageView OPENCONFIRMDIALOGIMAGE = ViewBindings.findChildViewById(rootView, id);
      if (OPENCONFIRMDIALOGIMAGE == null) {
        break missingId;
      }

      id = R.id.OPEN_CONFIRM_DIALOG_NOCONFIRM;
      CheckBox OPENCONFIRMDIALOGNOCONFIRM = ViewBindings.findChildViewById(rootView, id);
      if (OPENCONFIRMDIALOGNOCONFIRM == null) {
        break missingId;
      }

      id = R.id.OPEN_CONFIRM_DIALOG_PACKAGE_NAME;
      TextView OPENCONFIRMDIALOGPACKAGENAME = ViewBindings.findChildViewById(rootView, id);
      if (OPENCONFIRMDIALOGPACKAGENAME == null) {
        break missingId;
      }

      id = R.id.relativeLayout1;
      RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      // Taking the root as this field fails with ClassCastException if the root is not a
      // ScrollView, but only once the lookups before it have all succeeded.
      ScrollView scrollView1 = (ScrollView) rootView;

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      // Only reached when the six lookups found their views, which is what allows every field to
      // be marked non-null.
      return new OpenConfirmDialogBinding((ScrollView) rootView, OPENCONFIRMDIALOGIMAGE,
          OPENCONFIRMDIALOGNOCONFIRM, OPENCONFIRMDIALOGPACKAGENAME, relativeLayout1, scrollView1,
          textView1, textView5);
    }
    // Example message: "Missing required view with ID:
    // jp.co.galmemex.bizsd.v1:id/OPEN_CONFIRM_DIALOG_IMAGE".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a caller never gets a binding with an empty field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
