package com.eldetia.html;

import android.util.Log;

import com.eldetia.jni.NativeHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads an article page for the game (JniHelper.parseHtml): its title, main text, date and first
 * image, handed to native code on the GL thread through NativeHelper.onHtmlParsed, or
 * onHtmlParseFailed when the page cannot be loaded.
 */
public class HtmlParser {

	private static final String TAG = "HtmlParser";
	private static final int TIMEOUT_MS = 5000;

	private static HtmlParser instance = null;

	public static HtmlParser getInstance() {
		if (instance == null) {
			instance = new HtmlParser();
		}
		return instance;
	}

	/** Loads url on a worker thread; the result reaches native code later. */
	public void readElementWithUrl(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Document doc = Jsoup.connect(url).timeout(TIMEOUT_MS).get();
					final String title = title(doc);
					final String content = content(doc);
					final String date = date(doc);
					final String src = firstImage(doc);
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							NativeHelper.getInstance().onHtmlParsed(title, content, date, src);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "parse failed: " + url, e);
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							NativeHelper.getInstance().onHtmlParseFailed();
						}
					});
				}
			}
		}, TAG).start();
	}

	/** og:title, else the page's <title>. */
	private static String title(Document doc) {
		String title = meta(doc, "meta[property=og:title]");
		return title.length() > 0 ? title : doc.title();
	}

	/** The text of the page's <article>, else of its <main>, else of its <body>. */
	private static String content(Document doc) {
		Element main = doc.selectFirst("article");
		if (main == null) {
			main = doc.selectFirst("main");
		}
		if (main == null) {
			main = doc.body();
		}
		return main == null ? "" : main.text();
	}

	/** A publication date from the page's meta tags, else from its first <time> element. */
	private static String date(Document doc) {
		String date = meta(doc, "meta[property=article:published_time], meta[name=pubdate], "
				+ "meta[name=publishdate], meta[name=date], meta[itemprop=datePublished]");
		if (date.length() > 0) {
			return date;
		}
		Element time = doc.selectFirst("time");
		if (time == null) {
			return "";
		}
		return time.hasAttr("datetime") ? time.attr("datetime") : time.text();
	}

	/** The absolute address of the page's first image, "" when it has none. */
	private static String firstImage(Document doc) {
		Element img = doc.selectFirst("img[src]");
		return img == null ? "" : img.absUrl("src");
	}

	private static String meta(Document doc, String query) {
		Element meta = doc.selectFirst(query);
		return meta == null ? "" : meta.attr("content").trim();
	}
}
