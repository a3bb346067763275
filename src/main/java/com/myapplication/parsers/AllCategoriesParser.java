package com.myapplication.parsers;

import android.content.Context;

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

/**
 * SAX handler for the category XML of the server: each category of the answer fills the category
 * of settings.xml with the same name (ignoring case) with its display name, index and web songs.
 */
public class AllCategoriesParser extends DefaultHandler {
	Context context;
	Category mCategory;
	String songUrl;
	StringBuffer currentValue = null;

	public AllCategoriesParser(Context c) {
		context = c;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		// Every start tag empties the buffer, so the text collected at a song's end tag is that
		// song's name only.
		currentValue = new StringBuffer();
		if (localName.equals("category")) {
			// Categories of the answer that settings.xml does not name are skipped.
			mCategory = null;
			String name = attributes.getValue("name");
			for (Category category : Constants.getInstance().categories) {
				if (category.nameCategory != null && category.nameCategory.equalsIgnoreCase(name)) {
					mCategory = category;
					// SAX gives null for an absent attribute, so a category without displayName
					// gets null here.
					mCategory.displayNameCategory = attributes.getValue("displayName");
					if (attributes.getValue("index") != null) {
						// A non-numeric index throws NumberFormatException and ends the parse.
						mCategory.index = Integer.parseInt(attributes.getValue("index"));
					}
					break;
				}
			}
		} else if (localName.equals("song")) {
			// The url is kept until the song's end tag. A song without url is added with a null
			// url.
			songUrl = attributes.getValue("url");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Songs of skipped categories are dropped. Others are appended after the songs the
		// category already has, so with two bundled songs the first web song lands at index 2.
		if (localName.equals("song") && mCategory != null) {
			mCategory.ringtones.add(new Ringtone(songUrl, currentValue.toString()));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}

	public void loadCategories(InputSource inputSource) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		// ParserAdapter wraps the parser's SAX1 interface as an XMLReader, so the SAX2 callbacks
		// of this handler, with localName, are the ones called.
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		pa.parse(inputSource);
	}
}
