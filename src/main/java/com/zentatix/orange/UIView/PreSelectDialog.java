/*
 * Builds the choice dialog from dialog_preselect in its constructor. The listener gets the checked
 * radio button's label on OK, and an empty string on cancel.
 */
package com.zentatix.orange.UIView;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zentatix.orange.R;

/**
 * Asks the agent's answer to a pre-selection notice. OK hands the checked choice's text to the
 * listener ("Autre" is one of them); Annuler hands "".
 */
public class PreSelectDialog extends Dialog {
    Button ok;
    Button cancel;
    RadioGroup choices;
    public PreSelectDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_preselect);
        ok=findViewById(R.id.btn_ok_preselect);
        cancel=findViewById(R.id.btn_cancel_preselect);
        choices=findViewById(R.id.group_preselect);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_ID means no radio button is checked; the dialog then stays open and shows a
                // toast.
                if(choices.getCheckedRadioButtonId()!=View.NO_ID){
                    // The label is read before dismiss, from the button whose id the group reports
                    // as checked.
                    String choice=((RadioButton)findViewById(choices.getCheckedRadioButtonId())).getText().toString();
                    PreSelectDialog.this.dismiss();
                    if(mOnValidxOkListner!=null){
                        mOnValidxOkListner.onClick(view, choice);
                    }
                }else{
                    Toast.makeText(getContext(),"choix vide !",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreSelectDialog.this.dismiss();
                // Unlike OK, cancel always reaches the listener, with "" as its mark, so a choice
                // label must be non-empty to be told apart from a cancel.
                if(mOnValidxOkListner!=null){
                    mOnValidxOkListner.onClick(view, "");
                }
            }
        });
    }
    /**
     * Shared by both buttons; while it is null, each button still dismisses the dialog.
     */
    OnValidxOkListner mOnValidxOkListner;
    public void setOnValidOkClickListner(OnValidxOkListner onValidxOkListner){
        this.mOnValidxOkListner=onValidxOkListner;
    }
    public interface OnValidxOkListner{
        public void onClick(View view, String message);
    }
}
