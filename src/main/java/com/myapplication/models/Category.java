package com.myapplication.models;

import java.util.ArrayList;

/**
 * index and displayNameCategory are set nowhere in these files.
 */
public class Category {
	public String nameCategory;
	public String displayNameCategory;
	public int index;
	public ArrayList<Ringtone> ringtones = new ArrayList<>();
}
