/*
 * Builds a vertical chat screen from chat_view: a bottom-stacked RecyclerView over the shared
 * message list, and a sender bar whose buttons forward clicks to whichever listeners are set.
 * addMessage appends to the list, notifies the adapter and scrolls to the end. The send button
 * passes text out but never adds a message itself.
 */
package com.syvono.chatview.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvono.chatview.data.Message;
import com.syvono.chatview.data.MessageAdapter;
import com.zentatix.orange.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list over a sender bar (text field, send, camera and gallery buttons). Sending only
 * hands the text to the listener; messages appear through addMessage.
 */
public class ChatView extends LinearLayout {
    private final List<Message> messageList = new ArrayList<>();
    /**
     * The adapter gets this same list instance, so appends in addMessage reach it without copying.
     */
    private final MessageAdapter adapter = new MessageAdapter(messageList);
    private final RecyclerView recyclerView;
    private final View senderLayout;
    private final EditText input;
    private OnClickSendButtonListener sendListener;
    private OnClickCameraButtonListener cameraListener;
    private OnClickGalleryButtonListener galleryListener;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chat_view, this, true);
        recyclerView = findViewById(R.id.chat_list);
        senderLayout = findViewById(R.id.chat_sender);
        input = findViewById(R.id.chat_input);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        // Rows fill from the bottom, so a short conversation sits against the sender bar.
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.chat_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = input.getText().toString();
                // Empty text, or no listener set, leaves the field as it is; only text handed to a
                // listener clears it. Text of spaces alone counts as non-empty.
                if (!msg.isEmpty() && sendListener != null) {
                    sendListener.onSendButtonClick(msg);
                    input.setText("");
                }
            }
        });
        findViewById(R.id.chat_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraListener != null) cameraListener.onCameraButtonClicked();
            }
        });
        findViewById(R.id.chat_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (galleryListener != null) galleryListener.onGalleryButtonClick();
            }
        });
    }

    public void addMessage(Message message) {
        messageList.add(message);
        adapter.notifyDataSetChanged();
        // Uses the adapter's count, which counts its shown list, so the view lands on that list's
        // last row.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after the adapter is
     * next notified, as addMessage does.
     */
    public List<Message> getMessageList() {
        return messageList;
    }

    public void showSenderLayout(boolean show) {
        // GONE frees the bar's space in the layout as well as hiding it.
        senderLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnClickSendButtonListener(OnClickSendButtonListener listener) {
        sendListener = listener;
    }

    public void setOnClickCameraButtonListener(OnClickCameraButtonListener listener) {
        cameraListener = listener;
    }

    public void setOnClickGalleryButtonListener(OnClickGalleryButtonListener listener) {
        galleryListener = listener;
    }

    public interface OnClickSendButtonListener {
        void onSendButtonClick(String msg);
    }

    public interface OnClickCameraButtonListener {
        void onCameraButtonClicked();
    }

    public interface OnClickGalleryButtonListener {
        void onGalleryButtonClick();
    }
}
