/*
 * A SAX handler that reads the bundled settings.xml asset and fills the shared Constants
 * singleton. loadSettings clears the categories, parses the file, then adds the last open
 * category. Every closing tag other than "settings" stores its text through putValue. A "song"
 * element becomes a Ringtone in the current category, with a path and asset name derived from
 * counts. A new Category starts on a "category" tag with a name attribute or on non-empty
 * categoryName text. multiCategory must appear before the songs for it to affect their names.
 */
package com.myapplication.parsers;

import android.content.Context;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParser extends DefaultHandler {
	Category mCategory;
	Context context;
	StringBuffer currentValue = null;

	public SettingsParser(Context c) {
		context = c;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		// Reset on every start tag, so endElement sees only the text gathered since the most
		// recent start tag.
		currentValue = new StringBuffer();
		int length = attributes.getLength();
		if (localName.equals("category")) {
			Constants.haveAssetsCategories=true;
			for (int i = 0; i < length; i++) {
				if (attributes.getQName(i).equals("name")) {
					// The previous category is stored only when a new one begins; loadSettings
					// stores the final one.
					if (mCategory!=null) {
						Constants.getInstance().categories.add(mCategory);
					}

					mCategory=new Category();
					mCategory.nameCategory=attributes.getValue(i);

				}
			}
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!localName.equals("settings")) {
			Constants.getInstance().putValue(localName, currentValue.toString());
			if (localName.equals("song")) {
				if (mCategory != null) {
					Ringtone ringtone=new Ringtone();
					ringtone.name=currentValue.toString();
					ringtone.fromApp=true;
					if (Constants.multiCategory) {
						// Numbers are 1-based, and the current category is not yet in the list:
						// with one stored category and two songs, this is category_2_song_3.mp3.
						ringtone.path=MyListAdapter.getFilesFolderPath(context)+"/category_"+(Constants.getInstance().categories.size() + 1)+"_song_"+(mCategory.ringtones.size() + 1)+".mp3";
						ringtone.nameInAsset="category_"+(Constants.getInstance().categories.size() + 1)+"_song_"+(mCategory.ringtones.size() + 1);
					} else {
						// Songs are named song1.mp3, song2.mp3 and so on within the current
						// category.
						ringtone.path=MyListAdapter.getFilesFolderPath(context)+"/song"+ (mCategory.ringtones.size() + 1) + ".mp3";
						ringtone.nameInAsset="song"+ (mCategory.ringtones.size() + 1);
					}

					mCategory.ringtones.add(ringtone);
				}
				// Song names are collected here even when no category is open.
				if (!Constants.multiCategory) {
					Constants.getInstance().songsFromApp.add(currentValue.toString());
				}
			}
			if (localName.equals("multiCategory")) {
				// Only the exact text "YES" enables it.
				Constants.multiCategory = currentValue.toString().equals("YES");
			} else if (localName.equals("categoryName")) {
				// Empty text keeps the current category but still sets categoryName.
				if (!currentValue.toString().equals("")) {
					mCategory=new Category();
					mCategory.nameCategory=currentValue.toString();
				}
				Constants.categoryName=currentValue.toString();
			} else if (localName.equals("topImg")) {
				Constants.topImg=currentValue.toString();
			}

		}

	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);

	}

	/**
	 * Throws if the asset cannot be opened or the XML fails to parse.
	 */
	public void loadSettings() throws Exception {
		// Clears the categories and the last one kept, so repeated loads do not duplicate them.
		Constants.getInstance().categories.clear();
		mCategory = null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		InputSource is = new InputSource(context.getResources().getAssets()
				.open("settings.xml"));
		is.setEncoding("UTF-8");
		pa.parse(is);
		if (mCategory!=null) {
			Constants.getInstance().categories.add(mCategory);
		}
	}
}
