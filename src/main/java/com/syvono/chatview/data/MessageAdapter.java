/*
 * Binds chat messages into RecyclerView rows. getItemViewType passes each message's type through,
 * and onCreateViewHolder picks the left or right layout from that type's parity. onBindViewHolder
 * shows text, one image or a strip of thumbnails, chosen by type / 2. Every row lookup reads
 * shownList, while the filter is built over messageList, the list given at construction; the two
 * start as the same list.
 */
package com.syvono.chatview.data;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentatix.orange.R;

import java.util.List;

/**
 * Shows the messages of the list it is given, left or right by type; the filter shows the
 * matching ones of the full list and setList swaps what is shown.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> implements Filterable {
    private final List<Message> messageList;
    private List<Message> shownList;
    private MessageFilter filter;

    public MessageAdapter(List<Message> messageList) {
        this.messageList = messageList;
        this.shownList = messageList;
    }

    /**
     * Only the shown rows change; the filter still reads messageList, and no notify call is made
     * here.
     */
    public void setList(List<Message> list) {
        shownList = list;
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and reused after, always over messageList rather than whatever
        // shownList holds at that moment.
        if (filter == null) filter = new MessageFilter(messageList, this);
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        return shownList.get(position).getType();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Even types are Left (others' messages), odd types Right (the user's).
        int layout = viewType % 2 == 0 ? R.layout.item_message_left : R.layout.item_message_right;
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve against it.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Message message = shownList.get(position);
        int kind = message.getType() / 2; // 0 text, 1 one image, 2 several images
        // Example: type 3 gives kind 1, so the body is hidden and the single image shown, inside
        // the right layout chosen by onCreateViewHolder.
        holder.body.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        holder.body.setText(message.getBody());
        holder.time.setText(message.getTime());
        // findViewById gives null when the inflated layout has no message_user view, so the name
        // is set only where that view exists.
        if (holder.userName != null) holder.userName.setText(message.getUserName());
        holder.image.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
        holder.images.setVisibility(kind == 2 ? View.VISIBLE : View.GONE);
        // Holders are reused, so thumbnails left from an earlier message are cleared before any
        // are added.
        holder.images.removeAllViews();
        if (kind == 1) {
            // Needs a non-empty image list; only the first image is shown.
            ImageLoader.getInstance().displayImage(message.getImageList().get(0).toString(), holder.image);
        } else if (kind == 2) {
            // 72 dp in pixels: at density 2.0 each thumbnail is 144 by 144 px, and the cast drops
            // any fraction.
            int size = (int) (72 * holder.itemView.getResources().getDisplayMetrics().density);
            for (Uri uri : message.getImageList()) {
                ImageView thumb = new ImageView(holder.itemView.getContext());
                thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.images.addView(thumb);
                ImageLoader.getInstance().displayImage(uri.toString(), thumb);
            }
        }
    }

    @Override
    public int getItemCount() {
        return shownList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView body, time, userName;
        ImageView image;
        LinearLayout images;

        /**
         * Each child is looked up once per inflated row, so binding does no view searches.
         */
        Holder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.message_body);
            time = itemView.findViewById(R.id.message_time);
            userName = itemView.findViewById(R.id.message_user);
            image = itemView.findViewById(R.id.message_image);
            images = itemView.findViewById(R.id.message_images);
        }
    }
}
