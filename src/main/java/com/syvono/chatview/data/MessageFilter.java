package com.syvono.chatview.data;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class MessageFilter extends Filter {

    private MessageAdapter adapter;
    private List<Message> filteredMessageList;
    private List<Message> messageList;

    public MessageFilter(List<Message> messageList, MessageAdapter adapter) {
        this.adapter = adapter;
        this.messageList = messageList;
        this.filteredMessageList = new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence query) {
        filteredMessageList.clear();
        final FilterResults results = new FilterResults();
        for (final Message message : this.messageList) {
            // An empty query matches every message, because any string contains the empty string.
            if (message.getBody().toLowerCase().trim().contains(query.toString().toLowerCase())) {
                filteredMessageList.add(message);
            }
        }
        results.values = filteredMessageList;
        results.count = filteredMessageList.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
        // The adapter receives the shared list itself, which the next filtering pass clears and
        // refills.
        adapter.setList(filteredMessageList);
        adapter.notifyDataSetChanged();
    }
}
