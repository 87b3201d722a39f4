/*
 * Binds the http_auth_dialog layout, a LinearLayout root holding a description text, username and
 * password fields, two table rows and two further texts. bind looks up all seven views by ID
 * beneath the root, username last, and builds the binding only when every one is present. The
 * first missing ID is named in a NullPointerException. The inflate overloads create the view tree
 * from the layout resource and pass its root to bind.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * 認証情報をUIから入力するためのダイアログ
 */
public final class HttpAuthDialogBinding implements ViewBinding {
  /**
   * The LinearLayout given to bind, cast and returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * 説明文
   */
  @NonNull
  public final TextView description;

  /**
   * パスワード
   */
  @NonNull
  public final EditText password;

  /**
   * A TableRow found by ID beneath the root; bind throws if it is absent.
   */
  @NonNull
  public final TableRow tableRow1;

  /**
   * Second TableRow, located the same way as tableRow1.
   */
  @NonNull
  public final TableRow tableRow2;

  /**
   * A TextView found by its own ID, separate from description; the same holds for textView2.
   */
  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * ユーザー名
   */
  @NonNull
  public final EditText username;

  private HttpAuthDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull EditText password, @NonNull TableRow tableRow1, @NonNull TableRow tableRow2,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull EditText username) {
    this.rootView = rootView;
    this.description = description;
    this.password = password;
    this.tableRow1 = tableRow1;
    this.tableRow2 = tableRow2;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HttpAuthDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HttpAuthDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind receives the dialog's own root; a true attachToParent with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.http_auth_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HttpAuthDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first and breaks out of this block on null, so the throw below names the
    // first absent view.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.password;
      // password and username are read as EditText; a view with these IDs of another class throws
      // ClassCastException rather than the missing-view error.
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.tableRow1;
      TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow1 == null) {
        break missingId;
      }

      id = R.id.tableRow2;
      TableRow tableRow2 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow2 == null) {
        break missingId;
      }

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

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all seven children were found.
      return new HttpAuthDialogBinding((LinearLayout) rootView, description, password, tableRow1,
          tableRow2, textView1, textView2, username);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
