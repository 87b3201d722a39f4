/*
 * Binds the exec_confirm_dialog layout, whose ScrollView root contains an application icon, name
 * and package-name texts, two further texts and a RelativeLayout. bind fetches six views by ID
 * from beneath the root and takes the seventh, scrollView1, from the root itself. As a result,
 * scrollView1 and getRoot() return the same object. A missing ID ends the lookup with a
 * NullPointerException naming the resource; otherwise the private constructor stores every
 * reference in a final field.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * 実行確認ダイアログの表示内容
 */
public final class ExecConfirmDialogBinding implements ViewBinding {
  /**
   * このViewのルートView
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * アプリアイコン
   */
  @NonNull
  public final ImageView applicationIcon;

  /**
   * アプリ名
   */
  @NonNull
  public final TextView applicationName;

  /**
   * パッケージ名
   */
  @NonNull
  public final TextView pkgName;

  /**
   * 表示項目の格納部分
   */
  @NonNull
  public final RelativeLayout relativeLayout1;

  /**
   * ルートのScrollView
   */
  @NonNull
  public final ScrollView scrollView1;

  /**
   * A TextView found by ID beneath the root; bind throws if it is absent.
   */
  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView5;

  private ExecConfirmDialogBinding(@NonNull ScrollView rootView, @NonNull ImageView applicationIcon,
      @NonNull TextView applicationName, @NonNull TextView pkgName,
      @NonNull RelativeLayout relativeLayout1, @NonNull ScrollView scrollView1,
      @NonNull TextView textView1, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.applicationIcon = applicationIcon;
    this.applicationName = applicationName;
    this.pkgName = pkgName;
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
  public static ExecConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExecConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation and attachment are split: with attachToRoot false the inflater returns the
    // ScrollView root that bind expects. A true attachToParent with a null parent throws.
    View root = inflater.inflate(R.layout.exec_confirm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExecConfirmDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.applicationIcon;
      ImageView applicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (applicationIcon == null) {
        break missingId;
      }

      id = R.id.applicationName;
      TextView applicationName = ViewBindings.findChildViewById(rootView, id);
      if (applicationName == null) {
        break missingId;
      }

      id = R.id.pkgName;
      TextView pkgName = ViewBindings.findChildViewById(rootView, id);
      if (pkgName == null) {
        break missingId;
      }

      id = R.id.relativeLayout1;
      RelativeLayout relativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout1 == null) {
        break missingId;
      }

      // scrollView1 is not searched for, because the root itself is the ScrollView. This cast
      // cannot miss, but it throws ClassCastException for a root of any other type.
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

      return new ExecConfirmDialogBinding((ScrollView) rootView, applicationIcon, applicationName,
          pkgName, relativeLayout1, scrollView1, textView1, textView5);
    }
    // id still holds the ID whose lookup returned null, since each step assigns id before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
