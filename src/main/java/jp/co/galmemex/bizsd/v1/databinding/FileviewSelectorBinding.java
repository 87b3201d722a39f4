/*
 * Binds the fileview_selector layout, a RelativeLayout root holding a file ListView, filter and
 * shortcut spinners, current-directory and message texts, a filename field with its caption, a
 * label, OK and Cancel buttons and a nested baseLayout2. bind casts the root into RelativeLayout1,
 * then looks up the other eleven views by ID in the order of the fields. The first ID not found
 * aborts with a NullPointerException naming it. The inflate overloads only create the tree and
 * delegate to bind, so they fail the same way. All references are final and fixed at construction.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * File選択画面のレイアウトを表す
 */
public final class FileviewSelectorBinding implements ViewBinding {
  /**
   * The root passed to bind and returned by getRoot; RelativeLayout1 refers to the same view.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Taken from the root by cast rather than by ID, so it can never be missing and always equals
   * rootView.
   */
  @NonNull
  public final RelativeLayout RelativeLayout1;

  /**
   * A RelativeLayout found by ID among the root's descendants, so it is never the root itself.
   */
  @NonNull
  public final RelativeLayout baseLayout2;

  /**
   * ファイルを選択せずにダイアログを閉じる
   */
  @NonNull
  public final AppCompatButton btnCancel;

  /**
   * 選択されたファイルを適用してダイアログを閉じる
   */
  @NonNull
  public final AppCompatButton btnOK;

  /**
   * ファイルリスト
   */
  @NonNull
  public final ListView fileView;

  /**
   * ファイルフィルタに使用されるスピナー
   */
  @NonNull
  public final Spinner spnFilter;

  /**
   * ショートカットに使用されるスピナー
   */
  @NonNull
  public final Spinner spnShortcut;

  /**
   * ラベルの文言表示部分
   */
  @NonNull
  public final TextView tlabel;

  /**
   * 現在のディレクトリパス
   */
  @NonNull
  public final TextView txtCurdir;

  /**
   * 選択したファイル名入力エリア
   */
  @NonNull
  public final EditText txtFilename;

  /**
   * 「ファイル名」の文言表示部分
   */
  @NonNull
  public final TextView txtFilenameDesc;

  /**
   * メッセージ表示部分
   */
  @NonNull
  public final TextView txtMessage;

  /**
   * Private: only bind creates instances, and only after every lookup has succeeded, so no field
   * is null.
   */
  private FileviewSelectorBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout RelativeLayout1, @NonNull RelativeLayout baseLayout2,
      @NonNull AppCompatButton btnCancel, @NonNull AppCompatButton btnOK,
      @NonNull ListView fileView, @NonNull Spinner spnFilter, @NonNull Spinner spnShortcut,
      @NonNull TextView tlabel, @NonNull TextView txtCurdir, @NonNull EditText txtFilename,
      @NonNull TextView txtFilenameDesc, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.RelativeLayout1 = RelativeLayout1;
    this.baseLayout2 = baseLayout2;
    this.btnCancel = btnCancel;
    this.btnOK = btnOK;
    this.fileView = fileView;
    this.spnFilter = spnFilter;
    this.spnShortcut = spnShortcut;
    this.tlabel = tlabel;
    this.txtCurdir = txtCurdir;
    this.txtFilename = txtFilename;
    this.txtFilenameDesc = txtFilenameDesc;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileviewSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileviewSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns this layout's root. When attachToParent is
    // true, the root is added to parent afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fileview_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileviewSelectorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast first: a root of another type throws ClassCastException before any child is searched
      // for.
      RelativeLayout RelativeLayout1_ = (RelativeLayout) rootView;

      id = R.id.baseLayout2;
      RelativeLayout baseLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (baseLayout2 == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      // Both buttons are read as AppCompatButton. A view with these IDs of another class throws
      // ClassCastException at assignment instead of taking the missing-ID path.
      AppCompatButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOK;
      AppCompatButton btnOK = ViewBindings.findChildViewById(rootView, id);
      if (btnOK == null) {
        break missingId;
      }

      id = R.id.fileView;
      ListView fileView = ViewBindings.findChildViewById(rootView, id);
      if (fileView == null) {
        break missingId;
      }

      id = R.id.spnFilter;
      Spinner spnFilter = ViewBindings.findChildViewById(rootView, id);
      if (spnFilter == null) {
        break missingId;
      }

      id = R.id.spnShortcut;
      Spinner spnShortcut = ViewBindings.findChildViewById(rootView, id);
      if (spnShortcut == null) {
        break missingId;
      }

      id = R.id.tlabel;
      TextView tlabel = ViewBindings.findChildViewById(rootView, id);
      if (tlabel == null) {
        break missingId;
      }

      id = R.id.txtCurdir;
      TextView txtCurdir = ViewBindings.findChildViewById(rootView, id);
      if (txtCurdir == null) {
        break missingId;
      }

      id = R.id.txtFilename;
      // txtFilename is typed EditText, so a plain TextView with this ID would fail the cast here
      // rather than break out as missing.
      EditText txtFilename = ViewBindings.findChildViewById(rootView, id);
      if (txtFilename == null) {
        break missingId;
      }

      id = R.id.txtFilenameDesc;
      TextView txtFilenameDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtFilenameDesc == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      return new FileviewSelectorBinding((RelativeLayout) rootView, RelativeLayout1_, baseLayout2,
          btnCancel, btnOK, fileView, spnFilter, spnShortcut, tlabel, txtCurdir, txtFilename,
          txtFilenameDesc, txtMessage);
    }
    // Reached only through a break, with id naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
