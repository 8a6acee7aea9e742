/*
 * Binds a list of strings to editable rows labelled with their index, and writes typed text back
 * into the list by position. Each inflated row keeps one holder and one watcher in its tag.
 * getView repoints the watcher and mutes it while the stored string loads, so only user edits
 * replace list entries. Text beginning with 0x or 0X is stripped of non-hex characters after the
 * prefix.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import resources.LayoutIds;
import resources.ViewIds;

//Adapter for editing a list of strings

class StringListAdapter extends ArrayAdapter {


    /**
     * Same list given to the ArrayAdapter; items.set replaces entries in place, so getItem returns
     * the edited strings.
     */
    private final ArrayList items;

    StringListAdapter(Context context, ArrayList items) {
        super(context, LayoutIds.editRow, items);
        this.items = items;
    }

    private class EditRowHolder {
        TextView label;
        EditText input;
        EditRowWatcher watcher;
    }

    class EditRowWatcher implements TextWatcher {

        private int position;
        EditText ed;
        private boolean listening;

        EditRowWatcher(EditText ed) {
            this.ed = ed;
        }

        void setListening(boolean listening) {
            this.listening = listening;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Skipped while getView sets the text, since position still refers to the row's
            // previous item at that moment.
            if (listening) {
                items.set(position, charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Index 1 is skipped so the prefix x stays. For 0x2Z the Z at index 3 is removed, an
            // error is set and the field shakes. This runs even while the watcher is muted.
            if (editable.toString().startsWith("0x") || editable.toString().startsWith("0X")) {
                for (int k = 0; k < editable.length(); k++) {
                    if ((k != 1) && (Character.digit(editable.charAt(k), 16) == -1)) {
                        char invalidChar = editable.charAt(k);
                        editable.delete(k, k + 1);

                        ed.setError("\'" + invalidChar + "\' is not a hex character");
                        Utils.shakeView(ed);
                    }
                }
            }
        }

        void setPosition(int i) {
            position = i;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EditRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(LayoutIds.editRow, parent, false);
            holder = new EditRowHolder();
            holder.label = convertView.findViewById(ViewIds.rowLabel);
            holder.input = convertView.findViewById(ViewIds.rowInput);
            holder.watcher = new EditRowWatcher(holder.input);
            holder.input.addTextChangedListener(holder.watcher);
            convertView.setTag(holder);
        }
        else {
            holder = (EditRowHolder) convertView.getTag();
        }

        holder.input.clearFocus();

        holder.label.setText(String.valueOf(position));

        holder.watcher.setListening(false);

        // Items are cast to CharSequence, so the list must hold strings or other CharSequences.
        holder.input.setText((CharSequence) getItem(position));
        holder.watcher.setPosition(position);

        holder.watcher.setListening(true);

        return convertView;
    }
}
