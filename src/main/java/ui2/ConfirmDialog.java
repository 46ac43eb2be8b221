/*
 * Modal dialog on a translucent, dimmed background that wraps a caller-supplied content view with
 * one or two buttons. The constructors only store texts, listeners and the content view. onCreate
 * inflates the layout, looks up the buttons and container, inserts the content view and sets the
 * button texts. It then lets bindListeners decide which buttons are shown.
 */
package ui2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import kr.co.welbenia.andagent.R;

public class ConfirmDialog extends Dialog {

    private String leftText ;
    private String rightText;

    private ViewGroup contentView;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    private RelativeLayout contentContainer;

    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog(Context context, ViewGroup contentView,
                         String leftText, View.OnClickListener leftListener){

        //使用透明背景
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.leftText = leftText;
        this.contentView = contentView;
        this.leftListener = leftListener;
    }

    public ConfirmDialog(Context context, ViewGroup contentView,
                         String leftText, View.OnClickListener leftListener,
                         String rightText, View.OnClickListener rightListener){
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.contentView = contentView;
        this.leftText = leftText;
        this.rightText = rightText;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    /**
     * Method-reference target for the cancel button when no listener is given; a failure to
     * dismiss is only logged.
     */
    private void dismissView(View v){
        try {
            dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The left listener goes to the confirm button and the right to the cancel button, and a
     * button whose listener is null is hidden. With neither listener, only the cancel button
     * stays, and it closes the dialog. Supplied listeners replace that dismiss behaviour, so they
     * must close the dialog themselves if needed.
     */
    private void bindListeners(View.OnClickListener leftListener, View.OnClickListener rightListener){
        if(leftListener != null && rightListener != null){
            confirmButton.setOnClickListener(leftListener);
            cancelButton.setOnClickListener(rightListener);
        }else if(leftListener == null && rightListener != null){
            cancelButton.setOnClickListener(rightListener);
            confirmButton.setVisibility(View.GONE);
        }else if(leftListener != null){
            confirmButton.setOnClickListener(leftListener);
            cancelButton.setVisibility(View.GONE);
        }else{
            cancelButton.setOnClickListener(this::dismissView);
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, since the ids are looked up in the inflated
     * dialog_confirm_global layout.
     */
    private void findViews(){
        confirmButton = ((Button)findViewById(R.id.registActionButton));
        cancelButton = ((Button)findViewById(R.id.cancelButton));
        contentContainer = (RelativeLayout)findViewById(R.id.content_container);
    }

    private void setLeftText(String text){
        confirmButton.setText(text);
    }

    private void setRightText(String text){
        cancelButton.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕后景虚化
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A fresh LayoutParams is applied, with the area behind the dialog dimmed to 0.8.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);

        // 设置内容布局
        setContentView(R.layout.dialog_confirm_global);
        findViews();
        // The content view is attached on each onCreate; if it already has a parent, addView
        // throws.
        contentContainer.addView(contentView);

        setLeftText(leftText);
        setRightText(rightText);
        // Runs after findViews so both buttons exist before listeners are attached or buttons
        // hidden.
        bindListeners(leftListener, rightListener);
    }
}
