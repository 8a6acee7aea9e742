/*
 * Shows a list of strings where one row can be selected through its icon, and the row at
 * editPosition is swapped into an edit field with the soft keyboard. Typed text is mirrored into
 * editText so that a rebind of the row keeps it. Finishing the edit reports the position and text
 * to the EditListener, hides the keyboard and clears the edit state through reset. The listener
 * must be set before a row is tapped or an edit ends, since both paths call it without a null
 * check.
 */
package com.norravel.custombluetoothcontroller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class EditableListAdapter extends ArrayAdapter
{
	/**
	 * For both positions, -1 means no row.
	 */
	int selectedPosition = -1;
	int editPosition = -1;
	String editText = "";
	EditListener listener;
	/**
	 * Keeps the keyboard from being toggled on every rebind of the edit row, since a second toggle
	 * would close it again; reset clears the flag so the next edit opens the keyboard once.
	 */
	boolean keyboardShown;

	public EditableListAdapter(Context context, ArrayList items)
	{
		super(context, LayoutIds.editableListItem, items);
	}

	void reset()
	{
		this.editPosition = -1;
		this.editText = "";
		this.keyboardShown = false;
	}

	void setListener(EditListener listener)
	{
		this.listener = listener;
	}

	interface EditListener
	{
		void onEdited(int position, String text);
		void onSelected(int position);
	}
	public static class RowViewHolder
	{
		TextView labelView;
		EditText editView;
		ImageView iconView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final RowViewHolder holder;
		if (convertView == null)
		{
			// Inflate the layout
			convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.editableListItem, parent, false);
			// Set item views based on views and data model
			holder = new RowViewHolder();
			holder.labelView = convertView.findViewById(ViewIds.itemText);
			holder.editView = convertView.findViewById(ViewIds.itemEditText);
			holder.iconView = convertView.findViewById(ViewIds.itemIcon);
			holder.editView.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Done, or any key-down event such as Enter, ends the edit. The listener reads
					// editPosition rather than a row position, so a recycled view still reports
					// the row currently being edited.
					if (actionId == EditorInfo.IME_ACTION_DONE ||
							event != null &&
									event.getAction() == KeyEvent.ACTION_DOWN) {
						listener.onEdited(editPosition, holder.editView.getText().toString());
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(holder.editView.getWindowToken(), 0);
						reset();
						return true;
					}
					return false;
				}
			});
			holder.editView.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{
					editText = charSequence.toString();
				}

				@Override
				public void afterTextChanged(Editable editable)
				{
				}
			});
			convertView.setTag(holder);
		}
		else
		{
			holder = (RowViewHolder) convertView.getTag();
			// A recycled row may still show the selected icon from another position, so it is
			// reset before the selected check below.
			holder.iconView.setImageResource(DrawableIds.iconUnselected);
		}
		// Reattached on every bind because it captures this bind's position. Tapping the selected
		// row clears the selection to -1, tapping any other row moves the selection there, and the
		// redraw updates both icons.
		holder.iconView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (position == selectedPosition)
					selectedPosition = -1;
				else
					selectedPosition = position;
				listener.onSelected(selectedPosition);
				notifyDataSetChanged();
			}
		});
		if (position == selectedPosition)
			holder.iconView.setImageResource(DrawableIds.iconSelected);
		if (position == editPosition)
		{
			holder.labelView.setVisibility(View.GONE);
			// Restores the mirrored text and puts the cursor at its end; for example, editText
			// "abc" leaves the cursor at index 3.
			holder.editView.setText(editText);
			holder.editView.setSelection(holder.editView.getText().length());
			holder.editView.setVisibility(View.VISIBLE);
			holder.editView.requestFocus();
			if (!keyboardShown)
			{
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(holder.editView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				keyboardShown = true;
			}
		}
		else
		{
			holder.labelView.setText((CharSequence) getItem(position));
			holder.labelView.setVisibility(View.VISIBLE);
			holder.editView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
