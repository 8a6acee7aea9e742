package com.norravel.custombluetoothcontroller;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * Long-press on an image of a label grid: a custom image (past the built-in ones) can be removed
 * from the user's images after a confirmation. The stored user_icon_n keys are written again without
 * it, and the open grids drop its slot.
 */
class SetupActivity$GridLongClickListener implements AdapterView.OnItemLongClickListener {

    final SetupActivity activity;

    SetupActivity$GridLongClickListener(SetupActivity activity, ThumbnailAdapter adapter) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (position < SetupActivity.backgroundResIds.length) {
            return false;
        }
        activity.createDialogBuilder(activity)
                .setTitle(R.string.remove_image)
                .setPositiveButton(resources.StringIds.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int index = position - SetupActivity.backgroundResIds.length;
                        activity.userIcons.remove(index);
                        SharedPreferences.Editor editor = activity.prefs.edit();
                        for (int i = index; i < activity.userIcons.size(); i++) {
                            editor.putString("user_icon_" + i, (String) activity.userIcons.get(i));
                        }
                        editor.remove("user_icon_" + activity.userIcons.size());
                        editor.putInt("user_icons", activity.userIcons.size());
                        editor.apply();
                        // the grids share the item list; each keeps its own thumbnails and selection
                        activity.iconIds.remove(position);
                        for (ThumbnailAdapter slot : activity.iconAdapters) {
                            if (slot != null) {
                                slot.drawableCache.remove(index);
                                if (slot.selectedPosition != null && slot.selectedPosition == position) {
                                    slot.setSelectedPosition(null);
                                } else if (slot.selectedPosition != null && slot.selectedPosition > position) {
                                    slot.setSelectedPosition(slot.selectedPosition - 1);
                                }
                                slot.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .setNegativeButton(resources.StringIds.cancel, null)
                .create().show();
        return true;
    }
}
