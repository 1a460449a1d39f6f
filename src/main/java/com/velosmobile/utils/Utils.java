/*
 * Gathers helpers the app calls from many places: text and URL checks, short count and
 * relative-age strings for display, parsing of the server's ISO 8601 times into epoch
 * milliseconds, version lookup, stream copying and closing, JPEG saving, cache cleanup, hiding the
 * keyboard and one shared Random. makeRelativeDateString builds on makeTimestamp,
 * readInputStreamToString on readInWriteOut, and both copy helpers on close, which swallows close
 * failures. Missing or unreadable input gives a neutral value ("", 0, null or false) rather than
 * an exception; unknown video sources and stream read or write failures are the exceptions to
 * that.
 */
package com.velosmobile.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garririx.client.App;
import com.garririx.client.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the app: strings, numbers, dates, streams, files and the keyboard.
 */
public final class Utils {
    private static final String TAG = "Utils";

    /** Video sources as sent in a car photo's "video_source". */
    private static final int VIDEO_SOURCE_YOUTUBE = 1;
    private static final int VIDEO_SOURCE_VIMEO = 2;

    /**
     * The highest JPEG quality, so saved copies lose as little detail as the compression allows.
     */
    private static final int JPEG_QUALITY = 100;
    private static final int BUFFER_SIZE = 8192;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * A month is a flat 30 days, which is what makeRelativeDateString divides by.
     */
    private static final long MONTH = 30 * DAY;

    /**
     * ISO 8601 date and time as the server sends it, e.g. "2014-03-12T18:22:05Z",
     * "2014-03-12T18:22:05.123+01:00" or "2014-03-12 18:22:05". Groups: year, month, day, hour,
     * minute, second, fraction, zone. A time without a zone is taken as UTC.
     */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "\\s*(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?)?.*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern URL_WITH_SCHEME = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]+");
    private static final String URL_TRAILING_PUNCTUATION = ".,;:!?)]}'\"";

    /**
     * java.util.Random may be used from several threads at once, so one instance serves every
     * caller.
     */
    private static final Random random = new Random();

    private Utils() {
    }

    /**
     * True when the string is not null and holds something other than whitespace.
     */
    public static boolean hasContent(String string) {
        // trim removes all characters up to the space, so a string of only spaces, tabs or
        // newlines has no content.
        return string != null && string.trim().length() > 0;
    }

    public static void hideKeyboard(View view) {
        // A null view does nothing, so callers may pass whatever view currently has focus.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag 0 hides the keyboard whether it was opened explicitly or implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Closes the stream if there is one; a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // The stream's own toString names it in the log; the exception never reaches the
                // caller.
                Log.w(TAG, "failed to close " + closeable, e);
            }
        }
    }

    /**
     * The manifest's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A missing package and a null versionName both give the empty string.
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    /**
     * The manifest's versionCode, or 0 (unknown) when the package cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic package info only, which already holds the version name
            // and code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "could not read own package info", e);
            return null;
        }
    }

    /**
     * Badge text: the number itself up to 9, then "9+".
     */
    public static String makeSuperSimplifiedNumberString(int number) {
        // 9 gives "9", 10 gives "9+"; negative numbers are shown as they are.
        return number > 9 ? "9+" : String.valueOf(number);
    }

    /**
     * Counts shortened with the k, m and b suffixes, one decimal kept below 100 and cut, not
     * rounded: 999 gives "999", 1250 gives "1.2" + k, 125000 gives "125" + k, 3000000 gives
     * "3" + m.
     */
    public static String makeSimplifiedNumberString(Context context, int number) {
        if (number < 1000) {
            return String.valueOf(number);
        } else if (number < 1000000) {
            return shortenNumber(number, 1000, context.getString(R.string.k));
        } else if (number < 1000000000) {
            return shortenNumber(number, 1000000, context.getString(R.string.m));
        } else {
            // An int cannot pass 2147483647, so this branch gives at most "2.1" + b.
            return shortenNumber(number, 1000000000, context.getString(R.string.b));
        }
    }

    private static String shortenNumber(int number, int unit, String suffix) {
        // Tenths of the unit, cut toward zero: 1250 / (1000 / 10) = 12 tenths, so whole 1 and
        // decimal 2.
        int tenths = number / (unit / 10);
        int whole = tenths / 10;
        int decimal = tenths % 10;
        StringBuilder text = new StringBuilder().append(whole);
        // From 100 units up the decimal is dropped, so 999999 gives "999" + k; a zero decimal is
        // never shown, so 2000 gives "2" + k.
        if (whole < 100 && decimal != 0) {
            // The locale's decimal separator, so some locales show "1,2" + k.
            text.append(DecimalFormatSymbols.getInstance().getDecimalSeparator()).append(decimal);
        }
        return text.append(suffix).toString();
    }

    /**
     * Milliseconds since the epoch for an ISO 8601 date such as "2014-03-12T18:22:05Z", or 0 when
     * the text is missing or not such a date.
     */
    public static long makeTimestamp(String date) {
        if (date == null) {
            return 0L;
        }
        Matcher matcher = TIMESTAMP.matcher(date);
        // matches needs the whole text, but the pattern's trailing .* accepts anything after the
        // date.
        if (!matcher.matches()) {
            return 0L;
        }

        // The calendar works in UTC; the offset in the zone group is applied by hand afterwards.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, so none is left over from the current
        // time.
        calendar.clear();
        // Calendar months count from 0, hence the -1; missing time groups count as 0, so a bare
        // date is midnight UTC.
        calendar.set(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)),
                parseOrZero(matcher.group(4)),
                parseOrZero(matcher.group(5)),
                parseOrZero(matcher.group(6)));

        long timestamp = calendar.getTimeInMillis();

        String fraction = matcher.group(7);
        if (fraction != null) {
            // Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
            String millis = (fraction + "00").substring(0, 3);
            timestamp += Integer.parseInt(millis);
        }

        String zone = matcher.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            // The sign is dropped and a colon removed: "+01:00" gives "0100", "+0530" gives "0530"
            // and "+01" gives "01".
            String digits = zone.substring(1).replace(":", "");
            int hours = Integer.parseInt(digits.substring(0, 2));
            // Two digits mean a whole-hour offset with no minutes.
            int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
            // 18:22:05+01:00 gives an offset of 3600000 ms, which is subtracted to reach 17:22:05
            // UTC.
            long offset = hours * HOUR + minutes * MINUTE;
            // A local time east of UTC ("+01:00") is that much later than the same UTC time.
            timestamp += zone.charAt(0) == '+' ? -offset : offset;
        }

        return timestamp;
    }

    private static int parseOrZero(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /**
     * How long ago the ISO 8601 date was: just_now under a minute (and for dates in the future),
     * then whole minutes, hours, days, weeks (under 30 days) and months (30 days each). An
     * unreadable date gives "".
     */
    public static String makeRelativeDateString(Resources res, String date) {
        long timestamp = makeTimestamp(date);
        // 0 is makeTimestamp's failure value, so any unreadable date ends here.
        if (timestamp == 0L) {
            return "";
        }

        // A date in the future gives a negative age, which falls into the first branch.
        long age = System.currentTimeMillis() - timestamp;

        if (age < MINUTE) {
            return res.getString(R.string.just_now);
        } else if (age < HOUR) {
            // Counts are cut, not rounded: 119 minutes is 1 hour, and 10 days, past a week but
            // under 30 days, is 1 week.
            return quantityString(res, R.plurals.x_minutes_ago, age / MINUTE);
        } else if (age < DAY) {
            return quantityString(res, R.plurals.x_hours_ago, age / HOUR);
        } else if (age < WEEK) {
            return quantityString(res, R.plurals.x_days_ago, age / DAY);
        } else if (age < MONTH) {
            return quantityString(res, R.plurals.x_weeks_ago, age / WEEK);
        } else {
            return quantityString(res, R.plurals.x_months_ago, age / MONTH);
        }
    }

    private static String quantityString(Resources res, int pluralsId, long count) {
        int quantity = (int) count;
        // The count is passed twice: once to choose the plural form and once as the argument the
        // string prints.
        return res.getQuantityString(pluralsId, quantity, quantity);
    }

    /**
     * The first web address in the text: one written with http:// or https://, else a bare one
     * such as "youtu.be/abc", which is given "http://". The text itself when it holds none, so
     * that a caller checking the result can tell the user what it got.
     */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }

        // A written scheme is searched for first, so an explicit http or https address wins over a
        // bare address earlier in the text.
        Matcher matcher = URL_WITH_SCHEME.matcher(text);
        if (matcher.find()) {
            String url = matcher.group();
            // Punctuation that ends the sentence is not part of the address.
            while (url.length() > 0 && URL_TRAILING_PUNCTUATION.indexOf(url.charAt(url.length() - 1)) >= 0) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        }

        matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            String url = matcher.group();
            // A match that already carries some "://" scheme is returned unchanged.
            return url.contains("://") ? url : "http://" + url;
        }

        return text;
    }

    /**
     * The page that plays a hosted video. Throws IllegalArgumentException for a source it does not
     * know.
     */
    public static String getVideoURLFromId(String videoId, int videoSource) {
        switch (videoSource) {
            case VIDEO_SOURCE_YOUTUBE:
                // Uri.encode escapes characters such as & and /, so the id can only fill its own
                // place in the address.
                return "https://www.youtube.com/watch?v=" + Uri.encode(videoId);
            case VIDEO_SOURCE_VIMEO:
                return "https://vimeo.com/" + Uri.encode(videoId);
            default:
                throw new IllegalArgumentException("unknown video source " + videoSource + " for video " + videoId);
        }
    }

    /**
     * Copies everything from input to output, then closes both.
     */
    public static void readInWriteOut(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read gives -1 only at the end of the stream; each write uses the count actually
            // read, which may be less than the buffer.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // A failure while reading, writing or flushing still reaches the caller, after finally
            // has closed both streams.
            output.flush();
        } finally {
            close(input);
            close(output);
        }
    }

    /**
     * The whole stream read as UTF-8 text. The stream is closed.
     */
    public static String readInputStreamToString(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        readInWriteOut(input, bytes);
        // The bytes are decoded as UTF-8 whatever charset the stream really used.
        return bytes.toString("UTF-8");
    }

    /**
     * Writes the bitmap to the file as a JPEG. False when it could not be written.
     */
    public static boolean saveToPath(Bitmap bitmap, File file) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            // compress gives false when it could not encode; that result is returned once the
            // stream is closed.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
            output.flush();
            // Closing inside the try makes a failure to close count as a failed save; output is
            // then nulled so finally does not close it again.
            output.close();
            output = null;
            return compressed;
        } catch (IOException e) {
            Log.e(TAG, "failed to save bitmap to " + file, e);
            return false;
        } finally {
            // Only has a stream to close when something before the close threw.
            close(output);
        }
    }

    /**
     * Deletes the JPEG files the app leaves in its cache directory (zoomed_, blurred_ and
     * filtered_photograph_ copies of photos being edited).
     */
    public static void deleteCacheImageFiles() {
        File[] files = App.getCacheDirectory().listFiles();
        // listFiles gives null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Every file ending in .jpg, in any letter case, is removed whatever its prefix;
            // directories are left alone.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg") && !file.delete()) {
                Log.w(TAG, "could not delete cached image " + file);
            }
        }
    }

    /**
     * One Random shared by the whole app.
     */
    public static Random getRandom() {
        return random;
    }
}
