package com.myapplication.models;

import java.util.ArrayList;

/**
 * index and displayNameCategory come from the server's category XML (AllCategoriesParser).
 */
public class Category {
	public String nameCategory;
	public String displayNameCategory;
	public int index;
	public ArrayList<Ringtone> ringtones = new ArrayList<>();
}
