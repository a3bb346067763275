/*
 * Public holder for a name, an index and ringtones.
 */
package com.myapplication.models;

import java.util.ArrayList;

@Deprecated
public class CategoryAsset {
	public String name;
	public int index;
	public ArrayList<Ringtone> ringtones = new ArrayList<>();
}
