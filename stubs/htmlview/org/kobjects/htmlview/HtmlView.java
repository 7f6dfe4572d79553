/*
 * Replacement for the HTML-view library's HtmlView (org.kobjects.htmlview): shows an HTML fragment
 * as styled text; a tapped link goes to DefaultRequestHandler.webViewUrlPressed.
 */
package org.kobjects.htmlview;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HtmlView extends TextView {

	public HtmlView(Context context) {
		super(context);
	}

	public HtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadHtml(String html) {
		SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		for (final URLSpan link : links) {
			int start = text.getSpanStart(link);
			int end = text.getSpanEnd(link);
			text.removeSpan(link);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					DefaultRequestHandler.webViewUrlPressed(link.getURL(), getContext());
				}
			}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (links.length > 0) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}
		setText(text);
	}
}
