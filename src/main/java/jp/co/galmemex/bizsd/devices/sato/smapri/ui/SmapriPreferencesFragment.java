/*
 * A printer settings screen built from an XML resource, with preferences stored in a file named
 * after the host activity's class. onCreatePreferences seeds the two connection-type flags,
 * attaches summaries, value checks and dialog options to individual keys, and registers this
 * fragment as a listener on the activity's preferences. onSharedPreferenceChanged keeps Bluetooth
 * and TCP/IP exclusive and switches the control-character option along with CRC.
 * onDisplayPreferenceDialog opens the custom dialogs. onDestroy unregisters the listener and asks
 * MainActivity to reload the printer.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.galmemex.bizsd.MainActivity;
import jp.co.galmemex.bizsd.v1.R;

public class SmapriPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, DialogPreference.TargetFragment {

	/**
	 * Request code sent with setTargetFragment for every dialog shown here.
	 */
	static final int BLUETOOTH_DIALOG_REQUEST_CODE=100;

	/**
	 * Fragment tag used for every dialog shown by onDisplayPreferenceDialog, not only the
	 * Bluetooth one.
	 */
	static final String SMAPRI_BLUETOOTH_DIALOG_SUB_DIALOG="SmapriBluetoothDialog";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(getActivity().getClass().getName());

		// Bluetooth is taken as the connection type when no flag is stored.
		boolean value=true;

        SharedPreferences pref=getActivity().getPreferences(Context.MODE_PRIVATE);

        // TCP/IP is written as the inverse of the Bluetooth flag before the screen is built, so
        // the two start as opposites; with no stored flag, for example, Bluetooth reads true and
        // TCP/IP is written false.
        value=pref.getBoolean("smapri.printer.use.bluetooth", value);
        pref.edit()
            .putBoolean("smapri.printer.use.tcpip", !value)
            .commit();

        setPreferencesFromResource(R.xml.smapri_preferences, rootKey);

        pref.registerOnSharedPreferenceChangeListener(this);

        Preference preference;

        preference=findPreference("smapri.printer.use.tcpip");
        // Both connection rows refuse direct unchecking; a choice changes only when the other one
        // is checked.
        preference.setOnPreferenceChangeListener(changeOnlyIfUnchecked);

        preference=findPreference("smapri.printer.use.bluetooth");
        preference.setOnPreferenceChangeListener(changeOnlyIfUnchecked);

        preference=findPreference("smapri.printer.crc");
		// Turning CRC on needs confirmation: the change is refused and a dialog asks first, and OK
		// then checks the box directly, which skips this listener. Turning CRC off is accepted at
		// once.
		preference.setOnPreferenceChangeListener((preference1, newValue) -> {

			CheckBoxPreference checkBoxPreference=(CheckBoxPreference)preference1;

			if ((Boolean)newValue && !checkBoxPreference.isChecked()){

				AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

				b.setTitle(getText(R.string.menu_printer_sato));

				b.setPositiveButton(android.R.string.ok, (dlg, which) -> ((CheckBoxPreference)preference1).setChecked((Boolean)newValue));
				b.setNegativeButton(android.R.string.cancel, (dlg, which) -> {

				});
				b.setMessage(R.string.smapri_crc_message);

				b.create().show();
				return false;
			}else {
				return true;
			}
		});

		// The Bluetooth name filter pairs its text with a use-filter flag. A change to empty text
		// is replaced by the default before saving, so the flag then ends checked.
		SmapriEditCheckPreference pref1=findPreference("smapri.printer.bluetooth.filter");

		pref1.setCheckBoxKey("smapri.printer.bluetooth.use.filter");
		pref1.setEditBoxSummary(getString(R.string.smapri_preference_bluetooth_use_filter_edit));
		pref1.setEditBoxTitle(getString(R.string.smapri_preference_bluetooth_use_filter_edit_title));
		pref1.setDefaultValue("SATO");
		pref1.setOnValueChangedListener((String value1)->{
			if (value1==null || value1.isEmpty()){
				value1="SATO";
			}

			return value1;
		});

		// The summary shows the stored filter, or the default when none is stored.
		pref1.setSummaryProvider(preference1 -> String.format(getString(R.string.smapri_preference_bluetooth_use_filter_summary),
				preference1.getSharedPreferences().getString(preference1.getKey(), "SATO")));

		// The PIN field is masked, OK is disabled while it is empty and input stops at 16
		// characters; its checkbox is the auto-pairing flag.
		SmapriEditCheckPreference pref2=findPreference("smapri.printer.bluetooth.pin");

		pref2.setCheckBoxKey("smapri.printer.bluetooth.auto.pairing");
		pref2.setEditBoxSummary(getString(R.string.smapri_preference_bluetooth_auto_pairing_edit));
		pref2.setEditBoxTitle(getString(R.string.smapri_preference_bluetooth_auto_pairing_edit_title));
		pref2.setOnBindEditTextListener(editText -> {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		});
		pref2.setCheckTextLength(true);
		pref2.setMaxTextLength(16);

        Preference preference2=findPreference("smapri.printer.protocol");
        // Shows the text returned by getEntry for a SmapriIntListPreference, and an empty summary
        // for any other type.
        preference2.setSummaryProvider(preference1 -> {
            if (preference1 instanceof SmapriIntListPreference){
                return ((SmapriIntListPreference)preference1).getEntry();
            }else {
                return "";
            }
        });

        preference2=findPreference("smapri.printer.session.disconnect.time");
        // Gives the entry text followed by the fixed description in parentheses.
        preference2.setSummaryProvider(preference1 -> {
            String summary=getString(R.string.smapri_preference_device_session_disconnect_time_summary);

            if(preference1 instanceof SmapriIntListPreference){
                return ((SmapriIntListPreference)preference1).getEntry()+"("+summary+")";
            }else{
                return summary;
            }
        });

        preference2=findPreference("smapri.printer.device.off.time");
        preference2.setSummaryProvider(preference1 -> {
            String summary=getString(R.string.smapri_preference_device_device_off_time_when_disconnected_summary);

            if(preference1 instanceof SmapriIntListPreference){
                return ((SmapriIntListPreference)preference1).getEntry()+"("+summary+")";
            }else{
                return summary;
            }
        });

        EditTextPreference preferenceET=(EditTextPreference)findPreference("smapri.printer.tcpip.address");
        // Shows the stored address, or the description when the address is empty or missing.
        preferenceET.setSummaryProvider(preference1 -> {
        	String summary=getString(R.string.smapri_preference_lan_ip_address_summary);

        	SharedPreferences p=preference1.getSharedPreferences();

        	String address=p.getString(preference1.getKey(),"");

        	if (!address.isEmpty()){
        		summary=address;
			}
        	return summary;
		});

        preferenceET=(EditTextPreference)findPreference("smapri.printer.tcpip.port");
        preferenceET.setSummaryProvider(preference1 -> {
            String summary=getString(R.string.smapri_preference_lan_tcp_port_summary);

            SharedPreferences p=preference1.getSharedPreferences();

            // The description stands alone until a port is stored; a stored 9100 gives
            // "9100(description)".
            if(p.contains(preference1.getKey())){
                summary=p.getInt(preference1.getKey(), 9100)+"("+summary+")";
            }

            return summary;
        });

        preferenceET.setOnBindEditTextListener(editText -> {
        	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		});

        // A non-empty entry must parse to a number from 1 to 65535, and unparsable text stays 0
        // and fails. A rejected entry shows a message and is not saved, while an empty entry is
        // accepted.
        preferenceET.setOnPreferenceChangeListener((preference1, newValue) -> {
            String s=newValue.toString();
            if (!s.isEmpty()){
                Integer port=0;

                try{
                    port=Integer.parseInt(s);
				}catch (NumberFormatException e){}

                if(1<=port && port<=65535){
                    return true;
                }

                AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

                b.setTitle(getText(R.string.menu_printer_sato));

                b.setPositiveButton(android.R.string.ok, (dlg, which) -> {

                });
                b.setMessage(R.string.smapri_invalid_port_message);

                b.create().show();

                return false;

            }else{
                return true;
            }
        });

        preferenceET=(EditTextPreference)findPreference("smapri.printer.response.timeout");
        preferenceET.setSummaryProvider(preference1 -> {
           String summary=getString(R.string.smapri_preference_printer_responce_timeout_summary);

           SharedPreferences p=preference1.getSharedPreferences();

           if(p.contains(preference1.getKey())){
               // The stored value is shown in milliseconds, for example "20000[ms](description)".
               summary=p.getInt(preference1.getKey(), 20000)+"[ms]("+summary+")";
           }

           return summary;
        });

        preferenceET.setOnBindEditTextListener(editText -> {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        });

        // Any whole number of 1 or more is accepted, while "0" or "abc", for example, brings up
        // the message and is not saved; empty input is accepted.
        preferenceET.setOnPreferenceChangeListener((preference1, newValue) -> {
            String s=newValue.toString();
            if (!s.isEmpty()){
                Integer timeout=0;

                try{
                    timeout=Integer.parseInt(s);
                }catch (NumberFormatException e){}

                if(1<=timeout){
                    return true;
                }else {
                    AlertDialog.Builder b=new AlertDialog.Builder(getActivity());

                    b.setTitle(getText(R.string.menu_printer_sato));

                    b.setPositiveButton(android.R.string.ok, (dlg, which) -> {

                    });
                    b.setMessage(R.string.smapri_preference_printer_responce_timeout_invalid_message);

                    b.create().show();

                    return false;
                }
            }else {
                return true;
            }
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters from the same preferences object it registered with in onCreatePreferences.
		SharedPreferences pref=getActivity().getPreferences(Context.MODE_PRIVATE);

		pref.unregisterOnSharedPreferenceChangeListener(this);

		// Only when hosted by MainActivity is the printer reloaded from the edited settings.
		if(getActivity() instanceof MainActivity){
	  		MainActivity mainActivity = (MainActivity) getActivity();
	  		mainActivity.getExecContainer().getSmapri().loadPrinter();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key){
		boolean v=false;

		// When either connection type becomes true, the other box is unchecked, so checking one
		// switches the connection; a change to false leaves the other alone.
		if (key.equals("smapri.printer.use.bluetooth") || key.equals("smapri.printer.use.tcpip")){
			String otherKey;

			if (key.equals("smapri.printer.use.bluetooth")){
				//Bluetoothの設定が変更された場合
				v=pref.getBoolean("smapri.printer.use.bluetooth", false);
				otherKey="smapri.printer.use.tcpip";
			}else {
				//TCP/IPの設定が変更された場合
				v=pref.getBoolean("smapri.printer.use.tcpip", false);
				otherKey="smapri.printer.use.bluetooth";
			}

			if (v){
				((CheckBoxPreference)findPreference(otherKey)).setChecked(!v);
			}
		}else {
			// CRC on calls saveAndChange(true) on the control-character option, and CRC off calls
			// restore on it.
			if (key.equals("smapri.printer.crc")){
				v=pref.getBoolean("smapri.printer.crc", false);

				Preference p=findPreference("smapri.printer.addition.transmission.control.characters");

				SmapriCheckBoxPreference pref1=((SmapriCheckBoxPreference)p);

				if (v){
					pref1.saveAndChange(true);
				}else {
					pref1.restore();
				}
			}
		}

		// After the handling above, any changed key that belongs to a SmapriCheckBoxPreference has
		// update() called.
		Preference preference = findPreference(key);
		if(preference instanceof SmapriCheckBoxPreference){
			((SmapriCheckBoxPreference)preference).update();
		}
	}

	/**
	 * Allows a change only while the box is unchecked, so tapping a checked connection type cannot
	 * clear it.
	 */
	protected Preference.OnPreferenceChangeListener changeOnlyIfUnchecked=(newPreference, newValue) -> {
		return !((CheckBoxPreference)newPreference).isChecked();
	};

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		PreferenceDialogFragmentCompat preferenceDialogFragmentCompat=null;

		// The Bluetooth address has its own dialog. An edit-with-checkbox row opens only when
		// onBeforeDisplayPreferenceDialog allows it; otherwise the tap has just cleared the
		// checkbox and nothing opens. Other rows fall back to the base class.
		if (preference.getKey().equals("smapri.printer.bluetooth.address")){
			preferenceDialogFragmentCompat= SmapriBluetoothDialog.newInstance(preference.getKey());
		}else {
			if (preference instanceof SmapriEditCheckPreference){

				SmapriEditCheckPreference pref=(SmapriEditCheckPreference)preference;

				if (pref.onBeforeDisplayPreferenceDialog()){
					preferenceDialogFragmentCompat=SmapriEditCheckPreference.EditCheckPreferenceDialog.newInstance(preference.getKey());
				}else {
					return;
				}
			}
		}
		if (preferenceDialogFragmentCompat!=null){

			FragmentManager fragmentManager = getParentFragmentManager();

			// The target fragment lets the dialog's getPreference find its row through this
			// DialogPreference.TargetFragment.
			preferenceDialogFragmentCompat.setTargetFragment(this, BLUETOOTH_DIALOG_REQUEST_CODE);

			preferenceDialogFragmentCompat.show(fragmentManager, SMAPRI_BLUETOOTH_DIALOG_SUB_DIALOG);
		}else {
			super.onDisplayPreferenceDialog(preference);
		}
	}
}
