/*
 * A settings row that pairs a stored text value with an on/off checkbox kept under a second
 * SharedPreferences key. onBindViewHolder puts the checkbox into the row's widget frame and loads
 * its state. When the row is tapped, the hosting fragment first calls
 * onBeforeDisplayPreferenceDialog, which either clears a checked box and skips the dialog or lets
 * EditCheckPreferenceDialog open. The dialog fills its EditText from the persisted value and
 * applies the length limit, the bind listener and the empty-text check; on OK it passes the text
 * to saveValue. saveValue persists the text and sets the checkbox to whether the saved text is
 * non-empty.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import jp.co.galmemex.bizsd.v1.R;

public class SmapriEditCheckPreference extends DialogPreference {

    /**
     * Checkbox view from the latest onBindViewHolder; it is null until the row has been bound
     * once, so every method that touches it checks for null.
     */
    private CheckBox mCheckbox;
    /**
     * SharedPreferences key for the checkbox flag; while it is null the flag is neither loaded nor
     * saved, and the dialog always opens.
     */
    private String mCheckboxKey;

    private String mEditBoxTitle=""; //ダイアログのタイトル
    private String mEditBoxSummary=""; //テキストボックス下の説明

    private OnCheckBoxClickListener mOnCheckBoxClickListener=null;

    /**
     * Receives the dialog's EditText so callers can adjust it, such as its input type, before it
     * shows.
     */
    EditTextPreference.OnBindEditTextListener mOnBindEditTextListener;

    /**
     * May replace a changed value just before it is persisted; see saveValue.
     */
    OnValueChangedListener mOnValueChangedListener=null;

    /**
     * String form of the default value, used to fill the dialog when nothing is persisted yet.
     */
    private String mDefaultValue="";

    /**
     * When true, the dialog's OK button is disabled whenever the user leaves the text empty.
     */
    boolean mCheckTextLength=false;
    /**
     * Maximum input length for the dialog; a negative value, such as the default -1, means no
     * limit, while 0 allows no text at all.
     */
    int mMaxTextLength=-1;

    public SmapriEditCheckPreference(Context context) {
        super(context);

        mOnBindEditTextListener=null;
    }

    public SmapriEditCheckPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mOnBindEditTextListener=null;
    }

    public SmapriEditCheckPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mOnBindEditTextListener=null;
    }

    public SmapriEditCheckPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mOnBindEditTextListener=null;
    }

    public void setCheckBoxKey(String key){
        mCheckboxKey=key;
    }

    public String getCheckBoxKey() {
        return mCheckboxKey;
    }

    public interface OnCheckBoxClickListener{
        boolean onClicked(String key, boolean value);
    }

    public void setOnCheckBoxClickListener(OnCheckBoxClickListener listener){
        mOnCheckBoxClickListener =listener;
    }

    public void setEditBoxTitle(String title){
        mEditBoxTitle=title;
    }

    public String getEditBoxTitle() {
        return mEditBoxTitle;
    }

    public void setEditBoxSummary(String summary){
        mEditBoxSummary=summary;
    }

    public String getEditBoxSummary() {
        return mEditBoxSummary;
    }

    /**
     * Returns whether the edit dialog should open. If the bound checkbox is checked, the tap turns
     * the flag off instead: the box is unchecked, false is committed under the checkbox key, and
     * false is returned so no dialog appears. With no key, no bound box or an unchecked box, it
     * returns true.
     */
    public boolean onBeforeDisplayPreferenceDialog(){
        boolean ret=false;

        if (mCheckboxKey!=null){
            ret=mCheckbox!=null?mCheckbox.isChecked():false;
            if (ret){
                //チェックを外して保存し、ダイアログは表示しない
                mCheckbox.setChecked(false);
                // commit writes synchronously, so the flag is stored before the caller acts on the
                // return value.
                getPreferenceManager().getSharedPreferences().edit().putBoolean(mCheckboxKey, false).commit();
            }
        }

        return !ret;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // If the row has no widget frame, or the frame is not a ViewGroup, mCheckbox keeps its
        // previous value.
        View widgetView = holder.findViewById(android.R.id.widget_frame);
        if (widgetView != null && (widgetView instanceof ViewGroup)) {
            ViewGroup widgetFrame = ((ViewGroup) widgetView);
            CheckBox checkBox = widgetFrame.findViewById(R.id.checkbox);
            // Rows are recycled, so the checkbox is inflated only when this frame does not already
            // hold one; otherwise each bind would append another box.
            if (null == checkBox) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                checkBox = (CheckBox) inflater.inflate(R.layout.checkbox_widget_preference, null);
                widgetFrame.addView(checkBox);
                widgetFrame.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
            }

            // Without a checkbox key, the box keeps whatever state it already had.
            if (mCheckboxKey!=null){
                checkBox.setChecked(getPreferenceManager().getSharedPreferences().getBoolean(mCheckboxKey,false));
            }

            mCheckbox=checkBox;
        }
    }

    /**
     * Dialog fragment that edits the text of a SmapriEditCheckPreference, found through the key
     * passed to newInstance.
     */
    public static class EditCheckPreferenceDialog extends PreferenceDialogFragmentCompat {
        EditText mInput;
        CustomTextWatcher mTextWatcher=new CustomTextWatcher();

        public static EditCheckPreferenceDialog newInstance(String key){
            EditCheckPreferenceDialog fragment = new EditCheckPreferenceDialog();

            // ARG_KEY is the argument the base class reads to look up its preference, so
            // getPreference works for instances built here.
            Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);

            LayoutInflater inflater=LayoutInflater.from(getContext());
            View v=inflater.inflate(R.layout.smapri_preference_edit_dialog_view, null /* parent */, false /* attachToRoot */);

            DialogPreference pref=getPreference();
            // All setup, including mInput, happens only for this preference type; for any other
            // type mInput stays null and onDialogClosed saves nothing.
            if (pref instanceof SmapriEditCheckPreference){

                mInput=v.findViewById(R.id.edit);

                SmapriEditCheckPreference self=(SmapriEditCheckPreference)pref;

                // Shows the persisted text, or the default value when nothing is stored.
                mInput.setText(self.getPersistedString(self.getDefaultValue()));
                // The watcher is added after setText, so filling in the stored text does not run
                // the empty check; it first runs on the user's first edit.
                mInput.addTextChangedListener(mTextWatcher);

                // Runs after the text is set, so the listener sees the field with its starting
                // text.
                self.callOnBindEditTextListener(mInput);

                TextView summary=v.findViewById(R.id.summary);
                String value=self.getEditBoxSummary();
                summary.setText(value);

                value=self.getEditBoxTitle();
                // An empty custom title falls back to the preference's own title.
                builder.setTitle(value.isEmpty()?getPreference().getTitle():value);

                int max=self.getMaxTextLength();
                // A limit of 0 or more installs a single LengthFilter that replaces the field's
                // filters; for example 16 stops input at 16 characters.
                if (0<=max){

                    InputFilter filter= new InputFilter.LengthFilter(max);

                    InputFilter[] filters={filter};

                    mInput.setFilters(filters);
                }
            }
            builder.setView(v);

            // This fragment handles both buttons; the base class turns the clicked button into the
            // positiveResult passed to onDialogClosed.
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setPositiveButton(android.R.string.ok, this);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {

            // Only OK saves; Cancel or dismissing the dialog leaves the stored value unchanged.
            if (positiveResult && mInput!=null){

                String value=mInput.getText().toString();

                SmapriEditCheckPreference self=(SmapriEditCheckPreference) getPreference();

                self.saveValue(value);
            }
        }

        class CustomTextWatcher implements TextWatcher {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SmapriEditCheckPreference pref=(SmapriEditCheckPreference) getPreference();

                // With the length check on, OK is enabled exactly while the text is non-empty;
                // deleting the last character, for example, disables it.
                if (pref.getCheckTextLength()){

                    AlertDialog dialog=(AlertDialog)getDialog();

                    // The dialog or its button may not exist yet while the view is being set up,
                    // so both are checked.
                    if (dialog!=null){
                        Button button= dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        if (button!=null){
                            button.setEnabled(!s.toString().isEmpty());
                        }

                    }
                }
            }
        }
    }

    public void setOnBindEditTextListener(EditTextPreference.OnBindEditTextListener listener) {
        mOnBindEditTextListener = listener;
    }

    public void callOnBindEditTextListener(EditText editText){
        if (mOnBindEditTextListener!=null){
            mOnBindEditTextListener.onBindEditText(editText);
        }
    }

    /**
     * Returns the value to persist in place of the given one; returning null keeps the given
     * value.
     */
    public interface OnValueChangedListener{
        String onBeforeChanged(String value);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener){
        mOnValueChangedListener=listener;
    }

    /**
     * The listener runs only when the text differs from the stored text, which counts as empty
     * when nothing is stored; a non-null result replaces the value, and persistString and
     * notifyChanged then store it and refresh the row. The checkbox sync below runs even for
     * unchanged text and follows the final value: non-empty checks the box and commits true, and
     * empty unchecks it and commits false.
     */
    public void saveValue(String value){

        String org=getPersistedString("");

        if (!org.equals(value)){

            if (mOnValueChangedListener!=null){

                String temp=mOnValueChangedListener.onBeforeChanged(value);

                if (temp!=null){
                    value=temp;
                }
            }

            persistString(value);
            notifyChanged();
        }

        if (mCheckboxKey!=null){
            if (mCheckbox!=null){
                mCheckbox.setChecked(!value.isEmpty());
            }

            getPreferenceManager().getSharedPreferences().edit().putBoolean(mCheckboxKey, !value.isEmpty()).commit();
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);

        // Keeps a string copy for the dialog because the base class holds the default as an
        // Object; a null default is stored as the empty string.
        if (defaultValue==null){
            mDefaultValue="";
        }else {
            mDefaultValue =defaultValue.toString();
        }

    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setCheckTextLength(boolean check){
        mCheckTextLength=check;
    }

    public boolean getCheckTextLength(){
        return mCheckTextLength;
    }

    private class CustomBindEditTextListener implements EditTextPreference.OnBindEditTextListener{
        EditTextPreference.OnBindEditTextListener mListener;
        public CustomBindEditTextListener(EditTextPreference.OnBindEditTextListener listener){
            mListener=listener;
        }

        @Override
        public void onBindEditText(EditText editText) {
        }
    }

    public void setMaxTextLength(int length){
        mMaxTextLength=length;
    }

    public int getMaxTextLength() {
        return mMaxTextLength;
    }
}
