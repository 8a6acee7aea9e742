/*
 * Binds Bluetooth devices to list rows, each showing the device name and address in one text view
 * and a short type tag in another. Rows are recycled through a view holder kept in the row's tag.
 * The highlighted array, indexed by list position, decides whether a row's name is drawn green or
 * in the theme color, white for "dark" and black otherwise.
 */
package com.norravel.custombluetoothcontroller;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import res.LayoutIds;
import res.ViewIds;

public class DeviceListAdapter extends ArrayAdapter
{
	private final String theme;
	Context context;
	/**
	 * Must hold at least as many entries as the adapter has items, since getView indexes it by
	 * position; the starting empty array fits only an empty list.
	 */
	boolean[] highlighted = new boolean[0];

	DeviceListAdapter(Context c, ArrayList objects, String theme)
	{
		super(c, LayoutIds.deviceListItem, objects);
		this.theme = theme;
		context = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DeviceViewHolder holder;
		if (convertView == null)
		{
			// Inflate the layout
			convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.deviceListItem, parent, false);
			// Set item views based on views and data model
			holder = new DeviceViewHolder();
			holder.nameView = convertView.findViewById(ViewIds.deviceName);
			holder.typeView = convertView.findViewById(ViewIds.deviceType);
			convertView.setTag(holder);
		}
		else
		{
			holder = (DeviceViewHolder) convertView.getTag();
			if (theme.equals("dark"))
				holder.nameView.setTextColor(Color.WHITE);
			else
				holder.nameView.setTextColor(Color.BLACK);
		}
		// On Android 12 and later, reading the name needs the BLUETOOTH_CONNECT permission, and
		// without it the text is not set. Otherwise the text is the name, or an empty string when
		// the name is null, then a newline and the address.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
			holder.nameView.setText((getItem(position) != null ? ((((BluetoothDevice) getItem(position)).getName() != null ? ((BluetoothDevice) getItem(position)).getName() : "") + "\n" + ((BluetoothDevice) getItem(position)).getAddress()) : ""));
		if (highlighted[position])
			holder.nameView.setTextColor(Color.GREEN);
		else
		{
			if (theme.equals("dark"))
				holder.nameView.setTextColor(Color.WHITE);
			else
				holder.nameView.setTextColor(Color.BLACK);
		}
		// LE devices show BLE and dual-mode devices show DUAL; classic, unknown or null items show
		// an empty tag.
		holder.typeView.setText((getItem(position) != null ? ((BluetoothDevice) getItem(position)).getType() == BluetoothDevice.DEVICE_TYPE_LE ? "BLE" : ((BluetoothDevice) getItem(position)).getType() == BluetoothDevice.DEVICE_TYPE_DUAL ? "DUAL" : "" : ""));
		return convertView;
	}

	public static class DeviceViewHolder
	{
		TextView nameView;
		TextView typeView;
	}
}
