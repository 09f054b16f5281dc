/*
 * Static helpers for an Android app: typed read, write and remove wrappers over the default
 * SharedPreferences, e-mail and password checks, and Glide image loading with fallback drawables.
 * They also turn birth-date strings into ages and millisecond timestamps into display strings,
 * times until midnight and offline checks. getErrorMessage maps error-code strings to localized
 * messages. The class keeps two pieces of static state: the shared dd/MM/yyyy parser used by
 * getAge(String), and the cached Google Play services status behind getgStatus. isTimeForRaruna
 * reads its timestamp through getLongPreference, so the same preference store connects both parts.
 */
package com.talvodor.worldofsex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.talvodor.worldofsex.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils
{
   /**
    * Parses birth dates in getAge(String), so those strings must be day/month/four-digit year,
    * e.g. 05/11/1990; US locale keeps the digits independent of the device language.
    */
   private static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
   /**
    * Holds the Play services check result for the process; -1 means not yet checked, and any other
    * value, including SUCCESS, is reused by getgStatus without calling the check again.
    */
   private static int gStatus = -1;


   /**
    * The method savePreference save a key/value
    * @param context The context
    * @param key The key
    * @param value The value
    */
   public static void savePreference(Context context, String key, String value)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
      sharedPrefsEdit.putString(key, value);
      // apply() writes to memory at once and to disk in the background, so a getPreference right
      // after this sees the new value; the same holds for every save overload below.
      sharedPrefsEdit.apply();
   }

   /**
    * The method savePreference save a key/value
    * @param context The context
    * @param key The key
    * @param value The value
    */
   public static void savePreference(Context context, String key, Boolean value)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
      sharedPrefsEdit.putBoolean(key, value);
      sharedPrefsEdit.apply();
   }

   /**
    * The method savePreference save a key/value
    * @param context The context
    * @param key The key
    * @param value The value
    */
   public static void savePreference(Context context, String key, int value)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
      sharedPrefsEdit.putInt(key, value);
      sharedPrefsEdit.apply();
   }

   /**
    * The method savePreference save a key/value
    * @param context The context
    * @param key The key
    * @param value The value
    */
   public static void savePreference(Context context, String key, long value)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
      sharedPrefsEdit.putLong(key, value);
      sharedPrefsEdit.apply();
   }

   /**
    * The method getPreference get a key/value
    * @param context The context
    * @param key The key
    * @param defaultValue The defaultValue
    */
   public static String getPreference(Context context, String key, String defaultValue)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Returns defaultValue only when the key is absent; the same rule applies to the Boolean,
      // int and long getters, and reading a key stored under another type throws
      // ClassCastException.
      return sharedPrefs.getString(key, defaultValue);
   }

   /**
    * The method getBooleanPreference get a key/value
    * @param ctx The context
    * @param key The key
    * @param defaultValue The defaultValue
    */
   public static Boolean getBooleanPreference(Context ctx, String key, boolean defaultValue)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      return sharedPrefs.getBoolean(key, defaultValue);
   }

   /**
    * The method getIntPreference get a key/value
    * @param ctx The context
    * @param key The key
    * @param defaultValue The defaultValue
    */
   public static int getIntPreference(Context ctx, String key, int defaultValue)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      return sharedPrefs.getInt(key, defaultValue);
   }

   /**
    * The method getLongPreference get a key/value
    * @param ctx The context
    * @param key The key
    * @param defaultValue The defaultValue
    */
   public static long getLongPreference(Context ctx, String key, long defaultValue)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      // isTimeForRaruna reads its timestamp through this getter, so that key must hold a long,
      // e.g. one written by the long overload of savePreference.
      return sharedPrefs.getLong(key, defaultValue);
   }

   /**
    * Removes each listed key in one edit, so later getters return their defaultValue for them; an
    * empty list applies an empty edit.
    */
   public static void restorePreferences(Context context, ArrayList<String> keys)
   {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

      for (String key : keys)
      {
         sharedPrefsEdit.remove(key);
      }
      sharedPrefsEdit.apply();
   }

   public static boolean isValidEmail(String email)
   {
      // The blank check uses the trimmed text, but the pattern runs on the raw string, so an
      // address with leading or trailing spaces fails the match.
      return email != null && !TextUtils.isEmpty(email.trim()) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
   }

   public static boolean isValidPassword(String pass)
   {
      // Length is counted after trimming: "  abc  " gives 3 and fails, while any six
      // non-blank-edged characters pass; getErrorMessage's weak-password text uses the same 6.
      return pass != null && !TextUtils.isEmpty(pass.trim()) && pass.trim().length() >= 6;
   }


   public static void loadBytesIntoGlide(Context context, String signature, byte[] image, ImageView imageView, boolean keepLocal)
   {
      RequestOptions requestOptions = new RequestOptions();
      // With keepLocal the image skips both the disk and memory caches, so it is decoded fresh
      // each time and the signature argument is not used.
      if (keepLocal)
      {
         requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
      }
      else
      {
         // Otherwise the caller's signature becomes the cache key, so passing a new signature
         // forces Glide to reload instead of showing a cached copy.
         final ObjectKey objectKey = new ObjectKey(signature);
         requestOptions = requestOptions.signature(objectKey);
      }

      // image must be non-null, since its length is read here; an empty array shows the ic_unknown
      // drawable instead.
      if (image.length > 0)
      {
         Glide.with(context).load(image).apply(requestOptions).into(imageView);
      }
      else
      {
         // The fallback gets its own fixed signature, so it is cached apart from any real image
         // and keeps the disk and memory settings chosen above.
         final ObjectKey objectKey = new ObjectKey("cache_unknown");
         requestOptions = requestOptions.signature(objectKey);
         Glide.with(context).load(R.drawable.ic_unknown).apply(requestOptions).into(imageView);
      }
   }

   public static void loadDrawableIntoGlide(Context context, String signature, int drawable, ImageView imageView)
   {
      RequestOptions requestOptions = new RequestOptions();
      // Unlike the other two loaders, there is no keepLocal switch here; the drawable is always
      // cached under the caller's signature.
      final ObjectKey objectKey = new ObjectKey(signature);
      requestOptions = requestOptions.signature(objectKey);
      Glide.with(context).load(drawable).apply(requestOptions).into(imageView);
   }

   public static void loadUrlIntoGlide(Context context, String signature, String urlImage, ImageView imageView, boolean keepLocal)
   {
      RequestOptions requestOptions = new RequestOptions();
      if (keepLocal)
      {
         requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
      }
      else
      {
         final ObjectKey objectKey = new ObjectKey(signature);
         requestOptions = requestOptions.signature(objectKey);
      }

      // A null, empty or whitespace-only URL falls back to ic_nothing under the fixed
      // "cache_nothing" key, with the cache settings chosen above.
      if (urlImage != null && !TextUtils.isEmpty(urlImage.trim()))
      {
         Glide.with(context).load(urlImage).apply(requestOptions).into(imageView);
      }
      else
      {
         final ObjectKey objectKey = new ObjectKey("cache_nothing");
         requestOptions = requestOptions.signature(objectKey);
         Glide.with(context).load(R.drawable.ic_nothing).apply(requestOptions).into(imageView);
      }
   }


   public static String getAge(String bDDate)
   {
      // Returns "0" for null or blank input and for text that format cannot parse; the parse error
      // is only printed.
      if (bDDate != null && !TextUtils.isEmpty(bDDate.trim()))
      {
         Date date = null;
         try
         {
            date = format.parse(bDDate);
         }
         catch (ParseException e)
         {
            e.printStackTrace();
         }

          if (date != null)
         {
            Calendar mCal = Calendar.getInstance();
            mCal.setTime(date);

            return getAge(mCal);
         }
      }
      return "0";
   }

   public static String getAge(Calendar dob)
   {
      Calendar today = Calendar.getInstance();

      int curYear = today.get(Calendar.YEAR);
      int dobYear = dob.get(Calendar.YEAR);

      int age = curYear - dobYear;
      // Subtracts a year when this year's birthday is still ahead: with a year difference of 30
      // and a birthday on day 20 of the current month while today is day 10, the age is 29.
      if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
            && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)))
      {
         age--;
      }

      Integer ageInt = age;
      return ageInt.toString();
   }


   /**
    * Returns the text before the first space: "ab cd" gives "ab", text with no space is returned
    * whole, and null, empty or text starting with a space give "".
    */
   public static String getFirstName(String text)
   {
      String name = "";

      if (!TextUtils.isEmpty(text))
      {
         name = text;
         int index = text.indexOf(" ");
         if (index > -1)
         {
            name = text.substring(0, index);
         }
      }
      return name;
   }


   /**
    * Moves to the next day, then clears the time fields to reach the coming local midnight: at
    * 23:30:00.000 the result is 1,800,000 ms.
    */
   public static long getTimeToMidnight(long currentTimestamp)
   {

      Calendar currentcal = Calendar.getInstance();
      currentcal.setTimeInMillis(currentTimestamp);
      Date now = currentcal.getTime();

      currentcal.add(Calendar.DATE, 1);
      currentcal.set(Calendar.HOUR_OF_DAY, 0);
      currentcal.set(Calendar.MINUTE, 0);
      currentcal.set(Calendar.SECOND, 0);
      currentcal.set(Calendar.MILLISECOND, 0);

      Date nextDate = currentcal.getTime();

      return nextDate.getTime() - now.getTime();
   }

   public static String getDateForMessage(long timeStamp)
   {
      SimpleDateFormat simpleDateFormat;
      String date_time = "";
      String format = "dd/MM/yyyy HH:mm";

      // Today's timestamps show only the time, e.g. "14:05"; any other day shows date and time,
      // e.g. "03/02/2021 14:05". DateUtils.isToday compares in the device time zone.
      if (DateUtils.isToday(timeStamp))
         format = "HH:mm";

      simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeStamp);
      try
      {
         date_time = simpleDateFormat.format(calendar.getTime());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return date_time;
   }

/**
 * Works like getDateForMessage but shows only the date for other days, so a chat list keeps times
 * for today and dates for older items.
 */
public static String getDateForChat(long timeStamp)
{
   SimpleDateFormat simpleDateFormat;
   String date_time = "";
   String format = "dd/MM/yyyy";

   if (DateUtils.isToday(timeStamp))
      format = "HH:mm";

   simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
   Calendar calendar = Calendar.getInstance();
   calendar.setTimeInMillis(timeStamp);
   try
   {
      date_time = simpleDateFormat.format(calendar.getTime());
   }
   catch (Exception e)
   {
      e.printStackTrace();
   }

   return date_time;
}


   /**
    * A lastOnline of 0 means no time is known and yields the too-long text directly.
    */
   public static String getTimeDisconnected(Context context, long lastOnline)
   {
      String timeDisconnected;

      if (lastOnline != 0)
      {
         Calendar dateOffLine = Calendar.getInstance();
         dateOffLine.setTimeInMillis(lastOnline);

         Calendar currentDate = Calendar.getInstance();
         // Whole minutes offline, truncated: 90 seconds gives 1.
         long diff = (currentDate.getTimeInMillis() - dateOffLine.getTimeInMillis()) / 1000 / 60;

         int minutes = 0;
         int hours = 0;
         int days = 0;
         int months = 0;

         if (diff < 60)
         {
            // minuti
            minutes = (int) diff;
            // Under a minute, 0 is raised to 1, so the text never shows zero minutes.
            if (minutes == 0)
            {
               minutes = 1;
            }
            timeDisconnected = context.getResources().getQuantityString(R.plurals.stDisconnectedMinutes, minutes, minutes);
         }
         else if (diff / 60 < 24)
         {
            // ore
            hours = (int) (diff / 60);
            if (hours == 0)
            {
               hours = 1;
            }
            timeDisconnected = context.getResources().getQuantityString(R.plurals.stDisconnectedHours, hours, hours);
         }
         else if (diff / 60 / 24 < 30)
         {
            // giorni
            days = (int) (diff / 60 / 24);
            if (days == 0)
            {
               days = 1;
            }
            timeDisconnected = context.getResources().getQuantityString(R.plurals.stDisconnectedDays, days, days);
         }
         else
         {
            // mesi
            months = (int) (diff / 60 / 24 / 30);
            if (months == 0)
            {
               months = 1;
            }
            timeDisconnected = context.getResources().getQuantityString(R.plurals.stDisconnectedMonths, months, months);
            if (months > 2)
            {
               timeDisconnected = context.getString(R.string.stDisconnectedTooLong);
            }
         }
      }
      else
      {
         timeDisconnected = context.getString(R.string.stDisconnectedTooLong);
      }

      return timeDisconnected;
   }


   /**
    * A lastOnline of 0 counts as too long; otherwise only a gap above 20 minutes (1,200,000 ms)
    * does, so exactly 20 minutes is not too long.
    */
   public static boolean isOffLineTooLong(long lastOnline)
   {
      boolean disconnectedTooLong = true;

      if (lastOnline != 0)
      {
         Calendar dateOffLine = Calendar.getInstance();
         dateOffLine.setTimeInMillis(lastOnline);
         Calendar currentDate = Calendar.getInstance();
         long diff = currentDate.getTimeInMillis() - dateOffLine.getTimeInMillis();
         // maggiore di 20 minuti
         disconnectedTooLong = diff > 1000 * 60 * 20;
      }
      return disconnectedTooLong;
   }


   public static boolean isTimeForRaruna(Context context)
   {
      long currentTime = System.currentTimeMillis();
      // With no stored time the default 0 makes the gap the whole current time, so the first call
      // returns true; nothing here updates the stored time.
      long previousTime = getLongPreference(context, "raruna_location", 0);
      // maggiore di 1 ora
      return currentTime - previousTime >= 1000 * 60 * 60;
   }


   public static String getErrorMessage(Context context, String code)
   {
      String message;

      // code must be non-null, since a switch on a null String throws NullPointerException; any
      // unlisted code gets the generic unknown message.
      switch (code)
      {
         case "ERROR_INVALID_CREDENTIAL":
            message = context.getString(R.string.stInvalidCredential);
            break;
         case "ERROR_INVALID_EMAIL":
            message = context.getString(R.string.stEmailError);
            break;
         case "ERROR_WRONG_PASSWORD":
         case "ERROR_USER_NOT_FOUND":
            // email pass sbagliati
            message = context.getString(R.string.stEmailPassNotValid);
            break;
         case "ERROR_USER_DISABLED":
            message = context.getString(R.string.stUserDisabled);
            break;
         case "ERROR_EMAIL_ALREADY_IN_USE":
         case "ERROR_CREDENTIAL_ALREADY_IN_USE":
         case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
            // email gia in uso
            message = context.getString(R.string.stAccountAlreadyInUse);
            break;
         case "ERROR_WEAK_PASSWORD":
            // pass debole
            message = String.format(context.getString(R.string.stPassError), 6);
            break;
         case "ERROR_USER_MISMATCH":
            message = context.getString(R.string.stUserMismatch);
            break;
         case "ERROR_REQUIRES_RECENT_LOGIN":
            message = context.getString(R.string.stRequiresRecentLogin);
            break;
         case "ERROR_USER_TOKEN_EXPIRED":
         case "ERROR_INVALID_USER_TOKEN":
            message = context.getString(R.string.stTokenNotValid);
            break;
         default:
            message = context.getString(R.string.stUnknown);
            break;
      }

      return message;
   }

   /**
    * Only the first call runs the Play services check; every later call returns the cached value,
    * even if the device's state has changed.
    */
   public static int getgStatus(Context context)
   {
      if (gStatus != -1)
         return gStatus;

      gStatus = isGooglePlayServicesAvailable(context);
      setgStatus(gStatus);

      return gStatus;
   }

   private static void setgStatus(int gStatus)
   {
      Utils.gStatus = gStatus;
   }

   /**
    * Returns SUCCESS when Play services are usable, the platform status code when the user can
    * resolve the problem, and 999 otherwise.
    */
   private static int isGooglePlayServicesAvailable(Context context)
   {
      int result = ConnectionResult.SUCCESS;
      GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
      int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
      if (status != ConnectionResult.SUCCESS)
      {
         // 999 marks an error the user cannot resolve
         result = 999;
         if (googleApiAvailability.isUserResolvableError(status))
         {
            result = status;
         }
      }
      return result;
   }


}
