/*
 * Prompts for a recharge code in an untitled, transparent dialog, prefilled with the code last
 * saved in PrefApp when that is non-empty. Confirming a non-empty entry stores it back to PrefApp,
 * dismisses the dialog and then notifies the optional listener. An empty entry only shows a short
 * toast and leaves the dialog open. Cancel just dismisses without saving.
 */
package com.zentatix.orange.UIView;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zentatix.orange.R;
import com.zentatix.orange.data.PrefApp;

public class CodeRechargeDialog extends Dialog {
    Button ok;
    Button cancel;
    EditText editText;
    public CodeRechargeDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_recharge);
        ok=findViewById(R.id.btn_ok_recharge);
        cancel=findViewById(R.id.btn_cancel_recharge);
        editText=findViewById(R.id.edit_recharge);
        if(!PrefApp.getCoderecharge(getContext()).isEmpty()){
            editText.setText(PrefApp.getCoderecharge(getContext()));
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length entry is refused, so a code of spaces alone is saved.
                if(!editText.getText().toString().isEmpty()){
                    PrefApp.setCoderecharge(getContext(), editText.getText().toString());
                    // The code is persisted and the dialog closed before the listener runs, so the
                    // callback can read the new value from PrefApp.
                    CodeRechargeDialog.this.dismiss();
                    if(mOnValidOkListner!=null){
                        mOnValidOkListner.onClick(view);
                    }
                }else{
                    Toast.makeText(getContext(),"code vide !",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CodeRechargeDialog.this.dismiss();
            }
        });
    }
    OnValidOkListner mOnValidOkListner;
    /**
     * Replaces any earlier listener; with null, saving and dismissal still happen.
     */
    public void setOnValidOkClickListner(OnValidOkListner onValidOkListner){
        this.mOnValidOkListner=onValidOkListner;
    }
    public interface OnValidOkListner{
        public void onClick(View view);
    }
}
