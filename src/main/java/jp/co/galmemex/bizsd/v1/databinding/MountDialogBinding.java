/*
 * Wraps the inflated mount_dialog layout, a ScrollView holding labels, a change-folder button and
 * a no-confirm checkbox, and exposes each view as a typed, non-null field. Callers either inflate,
 * which creates the views and passes them to bind, or call bind directly on a view tree that
 * already exists. bind checks the required ids one after another inside a labelled block and
 * builds the binding only if all of them resolve. A missing id ends the checks at once and is
 * reported by its resource name in a NullPointerException.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

public final class MountDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView MOUNTDIALOGAPPLICATION;

  @NonNull
  public final AppCompatButton MOUNTDIALOGCHANGEFOLDER;

  @NonNull
  public final TextView MOUNTDIALOGFOLDER;

  @NonNull
  public final CheckBox MOUNTDIALOGNOCONFIRM;

  @NonNull
  public final TextView MOUNTDIALOGPURPOSE;

  @NonNull
  public final RelativeLayout relativeLayout1;

  /**
   * Same object as rootView: bind takes it from the root itself, so it needs no lookup and is
   * never reported missing.
   */
  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  private MountDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView MOUNTDIALOGAPPLICATION,
      @NonNull AppCompatButton MOUNTDIALOGCHANGEFOLDER, @NonNull TextView MOUNTDIALOGFOLDER,
      @NonNull CheckBox MOUNTDIALOGNOCONFIRM, @NonNull TextView MOUNTDIALOGPURPOSE,
      @NonNull RelativeLayout relativeLayout1, @NonNull ScrollView scrollView1,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull TextView textView3,
      @NonNull TextView textView4, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.MOUNTDIALOGAPPLICATION = MOUNTDIALOGAPPLICATION;
    this.MOUNTDIALOGCHANGEFOLDER = MOUNTDIALOGCHANGEFOLDER;
    this.MOUNTDIALOGFOLDER = MOUNTDIALOGFOLDER;
    this.MOUNTDIALOGNOCONFIRM = MOUNTDIALOGNOCONFIRM;
    this.MOUNTDIALOGPURPOSE = MOUNTDIALOGPURPOSE;
    this.relativeLayout1 = relativeLayout1;
    this.scrollView1 = scrollView1;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MountDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MountDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; the view is attached
    // afterwards, and only if attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.mount_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MountDialogBinding bind(@NonNull View rootView) {
    // Always holds the id most recently checked, so after a break it names exactly the view that
    // was missing.
    int id;
    // Every failed lookup jumps to the end of this block, skipping the remaining checks, so only
    // the first missing id in the order below is ever reported.
    missingId: {
      id = R.id.MOUNT_DIALOG_APPLICATION;
      TextView MOUNTDIALOGAPPLICATION = ViewBindings.findChildViewById(rootView, id);
      if (MOUNTDIALOGAPPLICATION == null) {
        break missingId;
      }

      id = R.id.MOUNT_DIALOG_CHANGE_FOLDER;
      AppCompatButton MOUNTDIALOGCHANGEFOLDER = ViewBindings.findChildViewById(rootView, id);
      if (MOUNTDIALOGCHANGEFOLDER == null) {
        break missingId;
      }

      id = R.id.MOUNT_DIALOG_FOLDER;
      TextView MOUNTDIALOGFOLDER = ViewBindings.findChildViewById(rootView, id);
      if (MOUNTDIALOGFOLDER == null) {
        break missingId;
      }

      id = R.id.MOUNT_DIALOG_NOCONFIRM;
      CheckBox MOUNTDIALOGNOCONFIRM = ViewBindings.findChildViewById(rootView, id);
      if (MOUNTDIALOGNOCONFIRM == null) {
        break missingId;
      }

      id = R.id.MOUNT_DIALOG_PURPOSE;
      TextView MOUNTDIALOGPURPOSE = ViewBindings.findChildViewById(rootView, id);
      if (MOUNTDIALOGPURPOSE == null) {
        break missingId;
      }

      id = R.id.relativeLayout1;
      RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      // The cast sits between lookups but does not depend on them; a root that is not a ScrollView
      // throws ClassCastException, and it does so only if every earlier lookup succeeded.
      ScrollView scrollView1 = (ScrollView) rootView;

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned views, which is what lets every public field
      // be declared non-null.
      return new MountDialogBinding((ScrollView) rootView, MOUNTDIALOGAPPLICATION,
          MOUNTDIALOGCHANGEFOLDER, MOUNTDIALOGFOLDER, MOUNTDIALOGNOCONFIRM, MOUNTDIALOGPURPOSE,
          relativeLayout1, scrollView1, textView1, textView2, textView3, textView4, textView5);
    }
    // Example message: "Missing required view with ID: jp.co.galmemex.bizsd.v1:id/textView3".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means a caller never receives a binding with an empty
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
