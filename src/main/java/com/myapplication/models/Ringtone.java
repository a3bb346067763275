/*
 * Public data holder for a ringtone's name, path, asset name, fromApp flag and checked flag.
 */
package com.myapplication.models;

import java.io.File;

public class Ringtone {
	public String nameInAsset;
	public String path;
	public String name;
	public boolean fromApp;
	public boolean checked=false;
	public File fileToRingtone;
	public Ringtone() {
	}

	public Ringtone(String pathSdCard, String songName) {
		this.path = pathSdCard;
		this.name = songName;
	}
}
