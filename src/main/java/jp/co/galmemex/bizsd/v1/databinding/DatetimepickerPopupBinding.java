/*
 * Holds typed references to the views of the datetimepicker_popup layout: three NumberPicker
 * columns separated by two delimiter texts, a datetime LinearLayout, and text buttons for clear,
 * close, date, time and today. inflate builds the tree from the layout resource without attaching
 * it, optionally adds it to the parent, then passes the root to bind. bind looks up each of the
 * eleven children by ID in a fixed order and constructs the binding only when all are found. The
 * root must be a RelativeLayout, and every field is final and set once in the constructor.
 */
package jp.co.galmemex.bizsd.v1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.co.galmemex.bizsd.v1.R;

/**
 * 日時入力用のPicker画面であるDatetimePickerPopup のレイアウトを示す
 */
public final class DatetimepickerPopupBinding implements ViewBinding {
  /**
   * このViewのルートView
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * 「クリア」ボタン
   */
  @NonNull
  public final TextView clear;

  /**
   * 「閉じる」ボタン
   */
  @NonNull
  public final TextView close;

  /**
   * 「日付」ボタン
   */
  @NonNull
  public final TextView date;

  /**
   * pickView領域
   */
  @NonNull
  public final LinearLayout datetime;

  /**
   * pickViewの左刻み間隔を空ける用のviewパーツ
   */
  @NonNull
  public final TextView delimiterLeft;

  /**
   * pickViewの右刻み間隔を空ける用のviewパーツ
   */
  @NonNull
  public final TextView delimiterRight;

  /**
   * pickViewの中央刻み
   */
  @NonNull
  public final NumberPicker numPickerCenter;

  /**
   * pickViewの左刻み
   */
  @NonNull
  public final NumberPicker numPickerLeft;

  /**
   * pickViewの右刻み
   */
  @NonNull
  public final NumberPicker numPickerRight;

  /**
   * 「時刻」ボタン
   */
  @NonNull
  public final TextView time;

  /**
   * 「今日」ボタン
   */
  @NonNull
  public final TextView today;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private DatetimepickerPopupBinding(@NonNull RelativeLayout rootView, @NonNull TextView clear,
      @NonNull TextView close, @NonNull TextView date, @NonNull LinearLayout datetime,
      @NonNull TextView delimiterLeft, @NonNull TextView delimiterRight,
      @NonNull NumberPicker numPickerCenter, @NonNull NumberPicker numPickerLeft,
      @NonNull NumberPicker numPickerRight, @NonNull TextView time, @NonNull TextView today) {
    this.rootView = rootView;
    this.clear = clear;
    this.close = close;
    this.date = date;
    this.datetime = datetime;
    this.delimiterLeft = delimiterLeft;
    this.delimiterRight = delimiterRight;
    this.numPickerCenter = numPickerCenter;
    this.numPickerLeft = numPickerLeft;
    this.numPickerRight = numPickerRight;
    this.time = time;
    this.today = today;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the RelativeLayout that was passed to bind, stored unchanged by the constructor.
    return rootView;
  }

  @NonNull
  public static DatetimepickerPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent from which to build layout params for the
    // root's XML layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DatetimepickerPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root itself comes back, which bind needs. The manual
    // addView then attaches it, and a null parent with attachToParent true throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.datetimepicker_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DatetimepickerPopupBinding bind(@NonNull View rootView) {
    // id always holds the ID currently being searched for, so after a break it names the view that
    // was not found.
    int id;
    // Labelled block: any failed lookup breaks out to the throw after the block, so the
    // constructor is reached only with a full set of views.
    missingId: {
      id = R.id.clear;
      // findChildViewById searches the root's descendants. The result is cast to the declared type
      // at assignment, so a view with this ID but another class throws ClassCastException instead
      // of the missing-ID error.
      TextView clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.close;
      TextView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.datetime;
      LinearLayout datetime = ViewBindings.findChildViewById(rootView, id);
      if (datetime == null) {
        break missingId;
      }

      id = R.id.delimiter_left;
      TextView delimiterLeft = ViewBindings.findChildViewById(rootView, id);
      if (delimiterLeft == null) {
        break missingId;
      }

      id = R.id.delimiter_right;
      TextView delimiterRight = ViewBindings.findChildViewById(rootView, id);
      if (delimiterRight == null) {
        break missingId;
      }

      // Lookups run in this fixed order, and the first absent view stops the search. Only that one
      // is reported, even if later ones are absent too.
      id = R.id.numPicker_center;
      NumberPicker numPickerCenter = ViewBindings.findChildViewById(rootView, id);
      if (numPickerCenter == null) {
        break missingId;
      }

      id = R.id.numPicker_left;
      NumberPicker numPickerLeft = ViewBindings.findChildViewById(rootView, id);
      if (numPickerLeft == null) {
        break missingId;
      }

      id = R.id.numPicker_right;
      NumberPicker numPickerRight = ViewBindings.findChildViewById(rootView, id);
      if (numPickerRight == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.today;
      TextView today = ViewBindings.findChildViewById(rootView, id);
      if (today == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a RelativeLayout throws ClassCastException
      // only after all eleven children were found.
      return new DatetimepickerPopupBinding((RelativeLayout) rootView, clear, close, date, datetime,
          delimiterLeft, delimiterRight, numPickerCenter, numPickerLeft, numPickerRight, time,
          today);
    }
    // getResourceName turns the numeric ID into its package:type/entry form. For example, when
    // today is absent, the message ends with the resource name of R.id.today.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
