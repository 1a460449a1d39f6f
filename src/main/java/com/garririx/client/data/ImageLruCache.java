/*
 * An LRU cache of BitmapDrawables keyed by URL, whose limit is counted in bitmap bytes rather than
 * entries.
 */
package com.garririx.client.data;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.garririx.client.App;

public final class ImageLruCache extends LruCache<String, BitmapDrawable> {
   private static final String TAG = ImageLruCache.class.getSimpleName();

   public ImageLruCache(int sizeInBytes) {
      super(sizeInBytes);
   }

   /**
    * Accepts any Drawable but stores only BitmapDrawables; others are logged and return null, the
    * same result as inserting a new key.
    */
   public BitmapDrawable put(String key, Drawable value) {
      BitmapDrawable bitmapDrawable;

      try {
         bitmapDrawable = super.put(key, (BitmapDrawable) value);
      } catch (ClassCastException e) {
         Log.w(TAG, "ClassCastException when inserting a Drawable into the ImageLruCache!");
         bitmapDrawable = null;
      }

      return bitmapDrawable;
   }

   /**
    * Example: a 100 by 50 ARGB_8888 bitmap has 400 row bytes, so 20000 bytes before API 19; from
    * 19 on the allocation size is used, which can be larger.
    */
   @SuppressLint("NewApi") @Override protected int sizeOf(String key, BitmapDrawable value) {
      Bitmap bitmap = value.getBitmap();
      int size;

      if (android.os.Build.VERSION.SDK_INT >= 19) {
         size = bitmap.getAllocationByteCount();
      } else {
         size = bitmap.getRowBytes() * bitmap.getHeight();
      }

      return size;
   }

   public static ImageLruCache createCache() {
      ActivityManager activityManager =
           (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
      int memoryClass= activityManager.getMemoryClass();
      // The memory class is in megabytes, so 48 gives 1048576 * 48 / 6 = 8388608 bytes, a sixth of
      // the app's heap limit.
      int maxSize = 1048576 * memoryClass / 6;

      // Log the device's memory class and the actual cache size
      Log.d(TAG, "Creating ImageLruCache of size " + maxSize + "; device's memory class is " + memoryClass + ".");

      return new ImageLruCache(maxSize);
   }
}
