/*
 * Opens a popup menu when a controller row in the chooser list is long-pressed. The menu's clicks
 * go to ControllerMenuItemClickListener, which reads this object's activity, controller list,
 * adapter and dialog view as its shared state for editing or deleting that row.
 */
package com.norravel.custombluetoothcontroller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import java.util.ArrayList;

import resources.MenuIds;

class ControllerItemLongClickListener implements AdapterView.OnItemLongClickListener {
        
        final MainActivity activity;
        final ArrayList controllers;
        final EditableListAdapter adapter;
        final View view;
        
        ControllerItemLongClickListener(MainActivity activity, ArrayList items, EditableListAdapter adapter, View view){
            this.activity = activity;
            controllers = items;
            this.adapter = adapter;
            this.view = view;
        }
        
        @Override
        public boolean onItemLongClick(AdapterView adapter, View itemView, int position, long id) {
            PopupMenu popup = new PopupMenu(activity, itemView);
            // With more than one controller the controllerMenu layout is inflated; with one or
            // none, controllerMenuSingle is used instead.
            popup.getMenuInflater().inflate((controllers.size() > 1) ? MenuIds.controllerMenu : MenuIds.controllerMenuSingle, popup.getMenu());
            popup.setOnMenuItemClickListener(new ControllerMenuItemClickListener(this, position, itemView));
            popup.show();
            return true;
        }
        
    }
