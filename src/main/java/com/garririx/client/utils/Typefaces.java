/*
 * Loads Roboto fonts from the assets folder on demand and keeps at most four in an LRU cache,
 * keyed by the int constants that index TYPEFACE_PATHS. getTypeface creates the cache on first use
 * and returns a cached face. Otherwise it loads, stores and returns one through
 * addTypefaceToCache. A key outside the range from RANDOM to the last index yields null, and
 * RANDOM picks one of the fonts afresh on each call.
 */
package com.garririx.client.utils;

import android.graphics.Typeface;
import android.util.LruCache;

import com.garririx.client.App;
import com.velosmobile.utils.Utils;

public final class Typefaces
{
	private static final int TYPEFACE_CACHE_MAX_SIZE = 4;

	// The below is the path relative to the assets folder.
	private static final String TYPEFACES_PATH = "typefaces/";
	private static final String ROBOTO_PATH = TYPEFACES_PATH + "roboto/";
	/**
	 * Each constant is its font's index in TYPEFACE_PATHS, so the two lists must keep the same
	 * order and length.
	 */
	public static final int ROBOTO_BLACK = 0;
	public static final int ROBOTO_BLACK_ITALIC = ROBOTO_BLACK + 1;
	public static final int ROBOTO_BOLD = ROBOTO_BLACK_ITALIC + 1;
	public static final int ROBOTO_BOLD_ITALIC = ROBOTO_BOLD + 1;
	public static final int ROBOTO_ITALIC = ROBOTO_BOLD_ITALIC + 1;
	public static final int ROBOTO_LIGHT = ROBOTO_ITALIC + 1;
	public static final int ROBOTO_LIGHT_ITALIC = ROBOTO_LIGHT + 1;
	public static final int ROBOTO_MEDIUM = ROBOTO_LIGHT_ITALIC + 1;
	public static final int ROBOTO_MEDIUM_ITALIC = ROBOTO_MEDIUM + 1;
	public static final int ROBOTO_REGULAR = ROBOTO_MEDIUM_ITALIC + 1;
	public static final int ROBOTO_THIN = ROBOTO_REGULAR + 1;
	public static final int ROBOTO_THIN_ITALIC = ROBOTO_THIN + 1;
	public static final int ROBOTO_CONDENSED_BOLD = ROBOTO_THIN_ITALIC + 1;
	public static final int ROBOTO_CONDENSED_BOLD_ITALIC = ROBOTO_CONDENSED_BOLD + 1;
	public static final int ROBOTO_CONDENSED_ITALIC = ROBOTO_CONDENSED_BOLD_ITALIC + 1;
	public static final int ROBOTO_CONDENSED_LIGHT = ROBOTO_CONDENSED_ITALIC + 1;
	public static final int ROBOTO_CONDENSED_LIGHT_ITALIC = ROBOTO_CONDENSED_LIGHT + 1;
	public static final int ROBOTO_CONDENSED_REGULAR = ROBOTO_CONDENSED_LIGHT_ITALIC + 1;
	public static final int RANDOM = -1;

	private static LruCache<Integer, Typeface> typefaceCache;

	private static final String[] TYPEFACE_PATHS =
			{
					ROBOTO_PATH + "Roboto-Black.ttf",
					ROBOTO_PATH + "Roboto-BlackItalic.ttf",
					ROBOTO_PATH + "Roboto-Bold.ttf",
					ROBOTO_PATH + "Roboto-BoldItalic.ttf",
					ROBOTO_PATH + "Roboto-Italic.ttf",
					ROBOTO_PATH + "Roboto-Light.ttf",
					ROBOTO_PATH + "Roboto-LightItalic.ttf",
					ROBOTO_PATH + "Roboto-Medium.ttf",
					ROBOTO_PATH + "Roboto-MediumItalic.ttf",
					ROBOTO_PATH + "Roboto-Regular.ttf",
					ROBOTO_PATH + "Roboto-Thin.ttf",
					ROBOTO_PATH + "Roboto-ThinItalic.ttf",
					ROBOTO_PATH + "RobotoCondensed-Bold.ttf",
					ROBOTO_PATH + "RobotoCondensed-BoldItalic.ttf",
					ROBOTO_PATH + "RobotoCondensed-Italic.ttf",
					ROBOTO_PATH + "RobotoCondensed-Light.ttf",
					ROBOTO_PATH + "RobotoCondensed-LightItalic.ttf",
					ROBOTO_PATH + "RobotoCondensed-Regular.ttf",
			};

	private static Typeface addTypefaceToCache(int key)
	{
		Typeface typeface = null;

		if(isValidTypefaceKey(key))
		{
			if(key == RANDOM)
			{
				do
				{
					// nextInt can be negative, so the remainder ranges from -17 to 17, and the
					// loop retries until it lands in 0 to 17. For instance, -40 % 18 gives -4 and
					// is retried, while 41 % 18 gives 5, which is ROBOTO_LIGHT.
					key = Utils.getRandom().nextInt() % TYPEFACE_PATHS.length;
				}
				while(key == RANDOM || !isValidTypefaceKey(key));
			}

			final String path = TYPEFACE_PATHS[key];

			typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), path);
			// The face is stored under the chosen index and never under RANDOM, so a later RANDOM
			// lookup always misses and picks again.
			typefaceCache.put(key, typeface);
		}
		return typeface;
	}

	public static Typeface getTypeface(final int key)
	{
		Typeface typeface;

		if(typefaceCache == null)
		{
			typefaceCache = new LruCache<Integer, Typeface>(TYPEFACE_CACHE_MAX_SIZE);
			typeface = addTypefaceToCache(key);
		}
		else
		{
			typeface = typefaceCache.get(key);
			if(typeface == null)
			{
				typeface = addTypefaceToCache(key);
			}
		}
		return typeface;
	}

	/**
	 * Accepts RANDOM as well as every real index; with 18 paths that is -1 to 17.
	 */
	public static boolean isValidTypefaceKey(final int key)
	{
		return key >= RANDOM && key < TYPEFACE_PATHS.length;
	}
}
