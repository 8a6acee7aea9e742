/*
 * Bundles one control button's view with the settings tied to it: its order, two command strings,
 * a type code, a label, a shape name and a color int. Callers read these through getters and
 * replace all but the view and the shape through setters; the class runs no logic of its own.
 */
package com.norravel.custombluetoothcontroller;

import android.widget.Button;

/**
 * Mutable settings for one control button. The button and shape are fixed at construction;
 * everything else can be changed through setters.
 */
class ControlButtonConfig
{
	private final Button button;
	private int order;
	private String command1;
	private String command2;
	private int type;
	private String label;
	private final String shape;
	private int color;

	/**
	 * Stores each argument as given with no checks, so null strings and any int for order, type or
	 * color are kept unchanged.
	 */
	ControlButtonConfig(Button button, int order, String command1, String command2, int type, String label, String shape, int color)
	{
		this.button = button;
		this.order = order;
		this.command1 = command1;
		this.command2 = command2;
		this.type = type;
		this.label = label;
		this.shape = shape;
		this.color = color;
	}

	Button getButton()
	{
		return button;
	}

	String getCommand1()
	{
		return command1;
	}

	String getCommand2()
	{
		return command2;
	}

	int getOrder()
	{
		return order;
	}

	String getLabel()
	{
		return label;
	}

	int getType()
	{
		return type;
	}

	String getShape()
	{
		return shape;
	}

	int getColor()
	{
		return color;
	}

	void setCommand1(String command1)
	{
		this.command1 = command1;
	}

	void setCommand2(String command2)
	{
		this.command2 = command2;
	}

	void setOrder(int order)
	{
		this.order = order;
	}

	void setLabel(String label)
	{
		this.label = label;
	}

	void setType(int type)
	{
		this.type = type;
	}

	void setColor(int color)
	{
		this.color = color;
	}
}
