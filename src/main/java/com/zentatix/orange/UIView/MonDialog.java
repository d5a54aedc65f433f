/*
 * Builds the amount dialog from dialog_mon once in its constructor; setMessage changes the
 * question, and the OK listener receives the typed amount as raw text.
 */
package com.zentatix.orange.UIView;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.orange.R;

/**
 * Asks a recharge amount. OK hands a non-empty amount to the listener after dismissing; an empty
 * one is refused with a toast.
 */
public class MonDialog extends Dialog {
    Button ok;
    Button cancel;
    EditText editText;
    TextView textView;
    public MonDialog(@NonNull Context context) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the layout's own drawing shows around the
        // dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_mon);
        ok=findViewById(R.id.btn_ok_mon);
        cancel=findViewById(R.id.btn_cancel_mon);
        editText=findViewById(R.id.edit_mon);
        textView=findViewById(R.id.txt_mon);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty string is refused; spaces or non-numeric text reach the listener
                // unchecked.
                if(!editText.getText().toString().isEmpty()){
                    // Dismisses before the callback, so the listener runs with the dialog already
                    // closed.
                    MonDialog.this.dismiss();
                    if(mOnValidyOkListner!=null){
                        mOnValidyOkListner.onClick(view, editText.getText().toString());
                    }
                }else{
                    Toast.makeText(getContext(),"montant vide !",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without calling the listener, so the caller gets no answer at all.
                MonDialog.this.dismiss();
            }
        });
    }
    /**
     * The dialog is reused for each number, so a new question clears the last amount.
     */
    public MonDialog setMessage(String msg){
        textView.setText(msg);
        editText.setText("");
        return this;
    }
    /**
     * Null until set; OK then only closes the dialog.
     */
    OnValidyOkListner mOnValidyOkListner;
    public void setOnValidOkClickListner(OnValidyOkListner onValidyOkListner){
        this.mOnValidyOkListner=onValidyOkListner;
    }
    public interface OnValidyOkListner{
        public void onClick(View view, String mnt);
    }
}
