/*
 * A dialog that hosts the printer settings screen. onCreate applies a custom style and
 * onCreateDialog sets the dialog's title. onCreateView inflates a layout with an OK text and a
 * container, and onViewCreated places a new SmapriPreferencesFragment in that container as a child
 * fragment. Tapping the OK text dismisses the dialog, and each dismissal is reported to the
 * optional interface passed to the constructor.
 */
package jp.co.galmemex.bizsd.devices.sato.smapri.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.galmemex.bizsd.v1.R;

public class SmapriMenuFragment extends DialogFragment {

    /**
     * Notified on dismissal; it is null when the fragment is built with the no-argument
     * constructor.
     */
    BIZSmapriMenuFragmentInterface mItf;

    /**
     * The no-argument form lets the framework recreate the fragment; such an instance reports no
     * dismissal.
     */
    public SmapriMenuFragment(){
        mItf=null;
    }

    public SmapriMenuFragment(BIZSmapriMenuFragmentInterface itf){
        mItf=itf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created, so it is called here.
        setStyle(STYLE_NORMAL, R.style.BIZSmapriPreferencesDialogFragmentStyle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg=super.onCreateDialog(savedInstanceState);

        dlg.setTitle(R.string.menu_printer_sato);

        return dlg;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.smapri_preferences_fragment, container, false);

        TextView txt=view.findViewById(R.id.txtOK);
        if (txt!=null){
            txt.setOnClickListener((v)->{
                dismiss();
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SmapriPreferencesFragment smapriPreferencesFragment = new SmapriPreferencesFragment();
        // A new child is created on each view creation, and replace swaps out any child already in
        // that container.
        getChildFragmentManager().beginTransaction().replace(R.id.preferencesFragment, smapriPreferencesFragment).commit();

    }

    public interface BIZSmapriMenuFragmentInterface{
        void onDismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the base class has handled the dismissal, so the callback sees the dialog
        // already closing.
        if (mItf!=null){
            mItf.onDismiss();
        }
    }
}
