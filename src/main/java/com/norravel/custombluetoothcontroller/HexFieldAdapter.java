/*
 * Binds a list of JoyStickCommand items to editable rows, each labelled with the command's value
 * and holding its command text. Each inflated row keeps one holder and one watcher. getView points
 * the watcher at the row's current position and mutes it while the stored text loads, so only user
 * typing writes back through setCommand. Text that starts with 0x or 0X is filtered after each
 * change so that only hex digits follow the prefix.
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

import commands.JoyStickCommand;
import resources.LayoutIds;
import resources.ViewIds;

//Adapter for editing the values of JoyStickCommands

public class HexFieldAdapter extends ArrayAdapter {

    /**
     * Same list handed to the ArrayAdapter, so commands changed through it are what getItem
     * returns.
     */
    ArrayList items;



    HexFieldAdapter(Context context, ArrayList items) {
        super(context, LayoutIds.editRow, items);

        this.items = items;
    }

    private class HexRowHolder {
        TextView label;
        EditText input;
        HexRowWatcher watcher;
    }

    /**
     * One watcher per inflated row; getView resets its position and listening flag each time the
     * row is rebound.
     */
    class HexRowWatcher implements TextWatcher {

        private int position;
        EditText ed;
        private boolean listening;

        HexRowWatcher(EditText ed) {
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
            // Muted while getView loads stored text. At that moment position still refers to the
            // row's previous item, so a recycled row would otherwise write its new text over the
            // old item.
            if (listening) {
                ((JoyStickCommand) items.get(position)).setCommand(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Runs whether or not listening is set. Index 1 is skipped to keep the x of the
            // prefix, and the leading 0 is already a hex digit. For 0x1G the G at index 3 is
            // deleted, and the field shows an error and shakes.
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

        HexRowHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).
                    inflate(LayoutIds.editRow, parent, false);

            holder = new HexRowHolder();
            holder.label = convertView.findViewById(ViewIds.rowLabel);
            holder.input = convertView.findViewById(ViewIds.rowInput);
            holder.watcher = new HexRowWatcher(holder.input);
            holder.input.addTextChangedListener(holder.watcher);
            convertView.setTag(holder);
        }
        else {
            holder = (HexRowHolder) convertView.getTag();
        }

        holder.input.clearFocus();

        holder.label.setText((getItem(position) != null) ? String.valueOf(((JoyStickCommand) getItem(position)).getValue()) : "");

        // Order matters: mute, load the text, then point at the new position and unmute.
        holder.watcher.setListening(false);

        holder.input.setText((getItem(position) != null) ? ((JoyStickCommand) getItem(position)).getCommand() : "");
        holder.watcher.setPosition(position);

        holder.watcher.setListening(true);

        return convertView;
    }
}
