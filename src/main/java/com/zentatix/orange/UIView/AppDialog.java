/*
 * A reusable dialog with an untitled, transparent window whose image, message, progress area and
 * two buttons are set up through chained setters that each return the dialog. The constructor
 * inflates the layout and binds every view, so each setter relies on it having run. Button clicks
 * go through fixed listeners that forward to whichever positive or negative callback is stored,
 * and do nothing while none is set. Assigning a callback also makes its button visible, and the
 * progress text is kept in step with the bar by setProgress and setIndeterminateProgress.
 */
package com.zentatix.orange.UIView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatix.orange.R;

public class AppDialog extends Dialog {
    Button btn_ok;
    Button btn_cancel;
    ImageView  imageView;
    TextView textView;
     TextView txt_progress;
     ProgressBar progressBar;
     RelativeLayout relProgress;
    public AppDialog(@NonNull Context context) {
        super(context);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the default window background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.app_dialog);

        btn_ok= findViewById(R.id.dialog_btn_ok);
        btn_cancel= findViewById(R.id.dialog_btn_cancel);
        imageView= findViewById(R.id.gifImageView);
        textView= findViewById(R.id.txt_dialog);
        progressBar= findViewById(R.id.dialog_progress);
        txt_progress= findViewById(R.id.dialog_txt_progerss);
        relProgress= findViewById(R.id.relProgress);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is not dismissed here, so a callback that should close it must call
                // dismiss itself.
                if(mOnPositiveClickLietener!=null){
                    mOnPositiveClickLietener.onClick(view);
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnNegativeClickLietener!=null){
                    mOnNegativeClickLietener.onClick(view);
                }
            }
        });
    }

    public AppDialog setImageResource(int id){
        imageView.setImageResource(id);
        return this;
    }
    public  AppDialog setMessage(String msg){
        textView.setVisibility(View.VISIBLE);
        textView.setText(msg);
        return this;
    }
    /**
     * Same as the one-argument form but also applies a Gravity value, for example Gravity.CENTER,
     * before setting the text.
     */
    public  AppDialog setMessage(String msg,int gravety){
        textView.setVisibility(View.VISIBLE);
        textView.setGravity(gravety);
        textView.setText(msg);
        return this;
    }
    public  AppDialog isProgress(boolean isProgress){
        // GONE rather than INVISIBLE, so a hidden progress area takes no space in the layout.
        relProgress.setVisibility(isProgress?View.VISIBLE:View.GONE);
        return this;
    }
    OnPositiveClickLietener mOnPositiveClickLietener;
    OnNegativeClickLietener mOnNegativeClickLietener;
    /**
     * Passing null still shows the button, but clicks then do nothing.
     */
    public  AppDialog setOnPositiveClickLietener(OnPositiveClickLietener onPositiveClickLietener){
        btn_ok.setVisibility(View.VISIBLE);

        this.mOnPositiveClickLietener=onPositiveClickLietener;
        return this;
    }
    public  AppDialog setOnNegativeClickLietener(OnNegativeClickLietener onNegativeClickLietener){
        btn_cancel.setVisibility(View.VISIBLE);
        this.mOnNegativeClickLietener=onNegativeClickLietener;
        return this;
    }
    public interface OnPositiveClickLietener{
        public void onClick(View view);
    }
    public interface OnNegativeClickLietener{
        public void onClick(View view);
    }
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        // The label shows the raw argument, so setProgress(42) gives "42 %" even though the bar
        // itself is limited to its own range.
        txt_progress.setText(progress + " %");
    }
    public void setIndeterminateProgress(boolean indeterminate){
        progressBar.setIndeterminate(indeterminate);
        // Turning indeterminate mode off clears the label until the next setProgress call writes a
        // percentage.
        txt_progress.setText(indeterminate ? "Trait." : "");
    }
}
