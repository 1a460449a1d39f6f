package com.garririx.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.data.SearchQuery;

import java.lang.ref.WeakReference;

public class TextLinker
{
	/**
	 * Held weakly so spans kept in text do not keep the activity alive.
	 */
	private final WeakReference<Activity> mActivity;

	public TextLinker(WeakReference<Activity> activity)
	{
		mActivity = activity;
	}

	/**
	 *
	 * Passed the body of the post or status returns spannable text linking mention anchors and hashtag anchors
	 *
	 * @param text - String of text passed to be linkified
	 * @param tv - A TextView to set movementMethod on
	 * @return Spannable containing proper AT mentions and HASHTAG anchors
	 */
	public SpannableStringBuilder linkifyText(String text, TextView tv)
	{
		// Need to ensure the textview listens for clicks...
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// text must not be null. Leading and trailing whitespace is removed before spans are
		// placed.
		String s = text.trim();
		SpannableStringBuilder linkifiedText = new SpannableStringBuilder(s);

		// Mentions first, then hashtags. Both passes set spans on the same builder.
		linkifiedText = getLinkifiedTextForChar(ClickTextTriggers.AT, linkifiedText);
		linkifiedText = getLinkifiedTextForChar(ClickTextTriggers.HASHTAG, linkifiedText);

		return linkifiedText;
	}

	/**
	 *
	 * Given a character return proper links(spannable) for that character
	 */
	private SpannableStringBuilder getLinkifiedTextForChar(ClickTextTriggers trigger, SpannableStringBuilder ssb)
	{
		String text = ssb.toString();

		int coreStart = text.indexOf(trigger.symbol);

		// The first pass sets no span: the search from 0 below finds the first trigger again and
		// ends its token as every later one (trailing punctuation dropped).
		int coreEnd = 0;

		while(coreStart > -1)
		{
			String core = null;
			// On the first pass end is 0, so no span is set here. For "hi @bob" the search from 0
			// finds the same "@" at 3 with end 7.
			if(coreEnd > coreStart)
				core = text.substring(coreStart + 1, coreEnd);

			if(core != null)
			{
				ClickableSpan clickableSpan = null;
				switch(trigger)
				{
					case AT:
						clickableSpan = getAtMentionClick(core);
						break;
					case HASHTAG:
						clickableSpan = getHashTagClick(core);
						break;
				}
				// The span covers the trigger character, while the core passed to the click
				// excludes it.
				ssb.setSpan(clickableSpan, coreStart, coreEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Searches from the end of the current token, so the same trigger is not found twice.
			coreStart = text.indexOf(trigger.symbol, coreEnd);

			if(coreStart != -1)
			{
				coreEnd = text.indexOf(' ', coreStart);
				int lineEnd = text.indexOf('\n', coreStart);
				// The token ends at whichever comes first, a space or a line break
				if(coreEnd == -1 || (lineEnd != -1 && lineEnd < coreEnd))
				{
					coreEnd = lineEnd;
					if(coreEnd == -1)
						coreEnd = text.length();
				}

				// For "#cars!" the end moves back past "!". Trimming stops at the trigger, so
				// "#!!" leaves an empty core.
				char lastChar = text.charAt(coreEnd - 1);

				// Drop trailing punctuation from the link, stopping at the trigger itself
				while(!Character.isLetterOrDigit(lastChar) && lastChar != trigger.symbol)
				{
					coreEnd--;
					lastChar = text.charAt(coreEnd - 1);
				}
			}
		}

		return ssb;
	}

	private enum ClickTextTriggers
	{
		AT('@'), HASHTAG('#');

		public final char symbol;

		ClickTextTriggers(char symbol)
		{
			this.symbol = symbol;
		}
	}

	private ClickableSpan getHashTagClick(final String query)
	{
		return new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				final SearchQuery sq = new SearchQuery().addQuery(query).setTitle(query);
				final Intent hashIntent = new Intent(mActivity.get(), SearchDeepActivity.class).putExtra("SQ", sq).putExtra("SQS", query);
				mActivity.get().startActivity(hashIntent);
			}
		};
	}

	private ClickableSpan getAtMentionClick(final String tag)
	{
		return new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				final Intent atIntent = new Intent(mActivity.get(), ProfileActivity.class);
				atIntent.putExtra("u", tag);
				mActivity.get().startActivity(atIntent);
			}
		};
	}
}
