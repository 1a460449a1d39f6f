/*
 * Each instance carries one image URL and an optional media id, and fills an ImageView or
 * TouchImageView from a static LRU cache that all instances share. New images can be given rounded
 * corners; each is cached under its URL and then set on the UI thread through the activity in the
 * weak reference, followed by the optional callback. createCache must run before any lookup,
 * because the cache field stays null until then.
 */
package com.garririx.client.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.garririx.client.App;
import com.garririx.client.views.GridImageView;
import com.garririx.client.views.TouchImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images from a local file or the network, caches them and sets them on views.
 */
public class ImageDownloadManager extends JsonDataObject implements Networking.NetworkListener {
   private static ImageLruCache imageCache;
   protected String mtag = "ImageDownloadManager";
   /**
    * -1 means no media id; setWaitOnProcessDone only replaces it with a non-negative one, and only
    * the ImageView network path passes it to Networking.
    */
   public int media_id = -1;
   public String url;

   public void setImageOrRegisterListener(WeakReference<Activity> activityRef, ImageView imageView) {
      setImageOrRegisterListener(activityRef, imageView, null, false);
   }

   public void setImageOrRegisterListener(WeakReference<Activity> activityRef, ImageView imageView, boolean roundedCorners) {
      setImageOrRegisterListener(activityRef, imageView, null, roundedCorners);
   }

   /**
    * Checks the cache first, then a local URI (file://), and otherwise downloads the image.
    */
   public void setImageOrRegisterListener(WeakReference<Activity> activityRef, final ImageView imageView, Runnable callback, boolean roundedCorners) {
      // The key is the URL alone, and LruCache rejects null keys, so url must be set first.
      Drawable cachedImage = getDrawableFor(url);

      if (cachedImage != null) {
         // On a cache hit the image is set and the callback run on the calling thread.
         setImage(imageView, cachedImage);
         if (callback != null) {
            callback.run();
         }
      } else if (url != null && url.startsWith("file://")) {
         Uri uri = Uri.parse(url);
         String filePath = uri.getPath();
         // Decoding runs on the calling thread; when it yields null nothing is set or cached and
         // the callback is not run.
         Drawable localImage = Drawable.createFromPath(filePath);

         if (localImage != null) {
            if (roundedCorners) {
               localImage = getRoundedCorners(localImage);
            }

            //Cache it
            imageCache.put(url, localImage);
            final Drawable image = localImage;

            //Show it
            activityRef.get().runOnUiThread(new Runnable() {
               public void run() {
                  setImage(imageView, image);
               }
            });

            if (callback != null) {
               activityRef.get().runOnUiThread(callback);
            }
         }
      } else {
         //Get the network image
         Networking.getImage(url, media_id, new Networking.ImageCallback(this) {
            public void handleImage(Drawable drawable) {
               if (activityRef.get() != null) {
                  if (drawable != null) {
                     setImageOnUI_Thread(activityRef, imageView, callback, roundedCorners, drawable);
                  } else {
                     Log.w(mtag, url + " [FAILED TO DOWNLOAD]");
                  }
               }
            }



            private void setImageOnUI_Thread(WeakReference<Activity> activityRef, final ImageView imageView, Runnable callback, boolean roundedCorners, Drawable drawable) {
               if (roundedCorners) {
                  drawable = getRoundedCorners(drawable);
               }

               imageCache.put(url, drawable);
               final Drawable image = drawable;

               // The image is sent to the UI thread before the callback, so the callback runs
               // after the view has its image.
               activityRef.get().runOnUiThread(new Runnable() {
                  public void run() {
                     setImage(imageView, image);
                  }
               });

               if (callback != null) {
                  activityRef.get().runOnUiThread(callback);
               }
            }
         });
      }
   }



   /**
    * Negative ids are ignored, so the previous id stays.
    */
   public void setWaitOnProcessDone(int mediaId) {
      if (mediaId >= 0) {
         media_id = mediaId;
      }
   }



   public void setImageOrRegisterListener(WeakReference<Activity> activityRef, final TouchImageView touchImageView, Runnable callback, boolean roundedCorners, boolean useViewBackground) {
      // ImageLruCache holds only BitmapDrawables, so this cast of a cached value holds.
      BitmapDrawable cachedImage = (BitmapDrawable) getDrawableFor(url);

      if (cachedImage != null) {
         if (useViewBackground) {
            // setBackground exists from API level 16; older versions use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
               touchImageView.setBackground(cachedImage);
            } else {
               //noinspection deprecation
               touchImageView.setBackgroundDrawable(cachedImage);
            }
         } else {
            touchImageView.setDrawable(cachedImage, 0);
         }
         // As in the ImageView path, a cache hit runs the callback on the calling thread.
         if (callback != null) {
            callback.run();
         }
      } else {
         Networking.getImage(url, new Networking.ImageCallback(this) {
            public void handleImage(Drawable drawable) {
               if (activityRef.get() != null) {
                  if (drawable != null) {
                     if (roundedCorners)
                        drawable = getRoundedCorners(drawable);

                     imageCache.put(url, drawable);
                     // Without rounding, this cast needs Networking to deliver a BitmapDrawable.
                     final BitmapDrawable image = (BitmapDrawable) drawable;

                     activityRef.get().runOnUiThread(new Runnable() {
                        public void run() {
                           if (useViewBackground) {
                              if (android.os.Build.VERSION.SDK_INT >= 16) {
                                 touchImageView.setBackground((image));
                              } else {
                                 //noinspection deprecation
                                 touchImageView.setBackgroundDrawable(image);
                              }
                           } else {
                              touchImageView.setDrawable(image, 0);
                           }
                        }
                     });

                     if (callback != null) {
                        activityRef.get().runOnUiThread(callback);
                     }
                  }
               }
            }
         });
      }
   }



   private void setImage(ImageView imageView, Drawable drawable) {
      if (imageView instanceof GridImageView) {
         GridImageView gridImageView = (GridImageView) imageView;
         gridImageView.setImageDrawable(drawable);
      } else {
         imageView.setImageDrawable(drawable);
      }
   }

   public void setURL(ImageDownloadManager idm, String url) {
      this.url = url;
   }


   public void setURL(String url) {
      this.url = url;
   }



   public static void clearCache() {
      imageCache.evictAll();
   }



   /**
    * Returns null when this URL was never cached or has been evicted.
    */
   public Drawable getImage() {
      return imageCache.get(url);
   }



   //NetworkListener Interface
   public boolean isStillListening() {
      // Reports true for every instance, whatever the state of its views.
      return true;
   }



   /**
    * Requires a BitmapDrawable. Draws an anti-aliased rounded rectangle with a 12-pixel corner
    * radius on a transparent ARGB_8888 bitmap of the same size, then draws the source with SRC_IN
    * so only pixels inside that shape remain.
    */
   public static BitmapDrawable getRoundedCorners(Drawable drawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      Bitmap bitmap = bitmapDrawable.getBitmap();

      Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);

      final Paint paint = new Paint();
      final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

      final RectF rectF = new RectF(rect);
      final float roundPx = 12.0f;

      paint.setAntiAlias(true);
      canvas.drawARGB(0, 0, 0, 0);
      canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(bitmap, rect, rect, paint);

      return new BitmapDrawable(App.getAppContext().getResources(), output);
   }



   public static Drawable getDrawableFor(String url) {
      return imageCache.get(url);
   }



   /**
    * Goes through ImageLruCache.put, so a drawable that is not a BitmapDrawable is logged and not
    * stored.
    */
   public static void addDrawable(String url, Drawable drawable) {
      imageCache.put(url, drawable);
   }

   /**
    * Replaces any existing cache, dropping its entries.
    */
   public static void createCache(){
      imageCache = ImageLruCache.createCache();
   }

}
