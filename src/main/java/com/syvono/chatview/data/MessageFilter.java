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
        // A new list each pass: the adapter keeps showing the previous one until publishResults.
        filteredMessageList = new ArrayList<>();
        final FilterResults results = new FilterResults();
        for (final Message message : this.messageList) {
            // An empty query matches every message, because any string contains the empty string.
            // An image message has no body, so only the empty query matches it.
            if ((message.getBody() == null ? "" : message.getBody()).toLowerCase().trim().contains(query.toString().toLowerCase())) {
                filteredMessageList.add(message);
            }
        }
        results.values = filteredMessageList;
        results.count = filteredMessageList.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
        // The adapter receives this pass's list, which no later pass changes. A pass that threw
        // has no list, and the one shown stays.
        if (results.values != null)
            adapter.setList((List<Message>) results.values);
        adapter.notifyDataSetChanged();
    }
}
