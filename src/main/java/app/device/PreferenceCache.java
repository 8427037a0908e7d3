package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Preference accessors backed by in-memory caches of the stored values.
 *
 */

@SuppressWarnings({"SameParameterValue", "JavaDoc"})
public abstract class PreferenceCache
{
  /**
   * Name of the primary preferences file
   */
  public static String primaryPrefsName = "RTFPreferences";

  /**
   * Name of the secondary preferences file
   */
  public static String secondaryPrefsName = "RTFPreferences2";

  /**
   * Cache for long types
   */
  private static final ConcurrentHashMap longCache = new ConcurrentHashMap();

  /**
   * Cache for String types
   */
  private static final ConcurrentHashMap stringCache = new ConcurrentHashMap();

  /**
   * Cache for String types of the secondary file
   */
  private static final ConcurrentHashMap secondaryStringCache = new ConcurrentHashMap();

  /**
   * Cache for Object types
   */
  private static final ConcurrentHashMap objectCache = new ConcurrentHashMap();

  /**
   * Cache for Integer types
   */
  private static final ConcurrentHashMap intCache = new ConcurrentHashMap();

    /**
     * Cache for boolean types
     */
    private static final ConcurrentHashMap boolCache = new ConcurrentHashMap();


    /**
     * clears all preferences and cached values
     *
     * @param ctx the context - to get the pref stores
     * @return whether the operation completed successfully (true) or not (false)
     */
  public static boolean clear(Context ctx)
  {

    // The result reflects only the primary file's commit. The secondary file is cleared best
    // effort.
    boolean done = false;

      try
      {
          Timber.Tree l = Timber.tag("persist");
          l.i("<--cleaning all-->");

          // The caches are emptied before the stores and again after. A read racing the commit
          // could re-cache an old stored value, and the second clear drops it.
          longCache.clear();
          stringCache.clear();
          secondaryStringCache.clear();
          objectCache.clear();
          intCache.clear();
          boolCache.clear();

          // Mode 0 is Context.MODE_PRIVATE.
          SharedPreferences.Editor settings = ctx.getSharedPreferences(primaryPrefsName, 0).edit();
          settings.clear();
          done = settings.commit();


        // A failure here is swallowed and does not change the return value.
        try{
            settings = ctx.getSharedPreferences(secondaryPrefsName, 0).edit();
            settings.clear();
            settings.commit();
        }catch(Exception e1){}

        longCache.clear();
        stringCache.clear();
        secondaryStringCache.clear();
        objectCache.clear();
        intCache.clear();
        boolCache.clear();

      } catch (Exception e){e.printStackTrace();}

    return done;
  }

    /**
     * getBoolean
     *
     * @param key the pref key
     * @param ctx the context - to get the pref store
     * @param def default value you get during exception or non-existence
     * @return the boolean value or the default value in case or non-existence of key in the store/cache)
     */
    public static boolean getBoolean(String key, Context ctx, boolean def)
    {
        try
        {
            boolean b = def;
            // get from cache first
            if (boolCache.containsKey(key))
            {
                // A cached value wins over the store. Later writes to the file from outside this
                // class stay unseen, because only clear empties the cache.
                b = (Boolean) boolCache.get(key);
            } else // get from store and put in the cache
            {
                // not in cache: read it and cache it for next time
                SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
                // A missing key is not cached, so a later put of the same value is still written.
                b = prefs.getBoolean(key, def);
                if (prefs.contains(key)) boolCache.put(key, b);
            }

            return b;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * getInt
     *
     * @param key the pref key
     * @param ctx the context - to get the pref store
     * @param def default value you get during exception or non-existence
     * @return the int value or the default value in case or non-existence of key in the store/cache)
     */
  public static int getInt(String key, Context ctx, int def)
  {
    try
    {
      int i = def;
      // get from cache first
      if (intCache.containsKey(key))
      {
        i = (Integer) intCache.get(key);
      } else // get from store and put in the cache
      {
        // not in cache: read it and cache it for next time
        SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
        i = prefs.getInt(key, def);
        if (prefs.contains(key)) intCache.put(key, i);
      }

      return i;
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return def;
  }

  /**
   * getLong
   *
   * @param key the pref key
   * @param ctx the context - to get the pref store
   * @param def default value you get during exception or non-existence
   * @return the long value or the default value in case or non-existence of key in the store/cache)
   */
  public static Long getLong(String key, Context ctx, Long def)
  {
    try
    {
      Long l = def;
      // get from cache first
      if (longCache.containsKey(key))
      {
        l = (Long) longCache.get(key);
      } else // get from store and put in the cache
      {
        // not in cache: read it and cache it for next time
        SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
        // A null def throws NullPointerException when unboxed. The catch then returns def, which
        // is null.
        l = prefs.getLong(key, def);
        if (prefs.contains(key)) longCache.put(key, l);
      }

      return l;
    } catch (Exception e)
    {
      e.printStackTrace();

    }
    return def;
  }


  /**
   * getString
   *
   * @param key the pref key
   * @param ctx the context - to get the pref store
   * @param def default value you get during exception or non-existence
   * @return the String value or the default value in case or non-existence of key in the store/cache)
   */
  public static String getString(String key, Context ctx, String def)
  {
    try
    {
      String s = def;
      // get from cache first
      if (stringCache.containsKey(key))
      {
        s = (String) stringCache.get(key);
      } else // get from store and put in the cache
      {
        // not in cache: read it and cache it for next time
        SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
        // A missing key is not cached, as in getBoolean.
        s = prefs.getString(key, def);
        if (prefs.contains(key)) stringCache.put(key, s);
      }

      return s;
    } catch (Exception e)
    {
      e.printStackTrace();

    }
    return def;
  }


    /**
     * getSecondaryString
     *
     * @param key the pref key
     * @param ctx the context - to get the pref store
     * @param def default value you get during exception or non-existence
     * @return the String value or the default value in case or non-existence of key in the store/cache)
     */
    public static String getSecondaryString(String key, Context ctx, String def)
    {
        try
        {
            String s = def;
            // get from cache first
            if (secondaryStringCache.containsKey(key))
            {
                s = (String) secondaryStringCache.get(key);
            } else // get from store and put in the cache
            {
                // not in cache: read it and cache it for next time
                SharedPreferences prefs = ctx.getSharedPreferences(secondaryPrefsName, 0);
                s = prefs.getString(key, def);
                if (prefs.contains(key)) secondaryStringCache.put(key, s);
            }

            return s;
        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return def;
    }

    /**
     * getObject
     *
     * @param key the pref key
     * @param ctx the context - to get the pref store
     * @return the cached or deserialized object, or null if absent or unreadable
     */
    public static Object getObject(String key, Context ctx)
    {
        try
        {

            // get from cache first
            if (objectCache.containsKey(key))
            {
                // The cached instance itself is returned, so changing it changes what later calls
                // see without storing anything.
                return objectCache.get(key);
            }


            // not in cache: read it from the store
            SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
            Object toReturn = null;

            try
            {
                // A missing key gives a null string and so a null result. Null results are not
                // cached, so the store is read again next time.
                toReturn = SerializationUtil.deserialize(prefs.getString(key, null));
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            if (toReturn != null)
            {
                objectCache.put(key, toReturn);
            }
            return toReturn;
        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * putObject
     *
     * @param key the pref key
     * @param obj the object to be stored
     * @param ctx the context - to get the pref store
     * @return whethr the put operation was successful (true) or not(false)
     */
    public static boolean putObject(String key, Serializable obj, Context ctx)
    {
        try
        {
            SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
            SharedPreferences.Editor editor = prefs.edit();


            try
            {
                Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + obj);
                if(obj == null)
                {
                    // On SharedPreferences.Editor, putString with null has the same effect as
                    // removing the key.
                    editor.putString(key, null);
                }
                else {
                    editor.putString(key, SerializationUtil.serialize(obj));
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            // the cache map takes no null values
            if (obj == null)
            {
                objectCache.remove(key);
            }
            else
            {
                objectCache.put(key, obj);
            }
            // commit is synchronous, and its result becomes the method's result.
            return editor.commit();

        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * putBoolean
     *
     * @param key the pref key
     * @param val the boolean to be stored
     * @param ctx the context - to get the pref store
     * @return whethr the put operation was successful (true) or not(false)
     */
    public static boolean putBoolean(String key, boolean val, Context ctx)
    {
        try
        {
            // if value is already in the cache, and set to same value, skip this time
            if(boolCache.get(key) != null)
            {
                Boolean candidate = (Boolean)boolCache.get(key);
                // When the cached value matches, nothing is written and true is returned.
                if(candidate.equals(val)) return true;
            }

            Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + val);
            SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(key, val);
            boolCache.put(key, val);
            return editor.commit();

        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return false;
    }

  /**
   * putInt
   *
   * @param key the pref key
   * @param val the int to be stored
   * @param ctx the context - to get the pref store
   * @return whethr the put operation was successful (true) or not(false)
   */
  public static boolean putInt(String key, Integer val, Context ctx)
  {
    try
    {
      // if value is already in the cache, and set to same value, skip this time
      if(intCache.get(key) != null)
      {
        Integer candidate  = (Integer) intCache.get(key);
        // A null val never equals the cached value. Unboxing it in putInt then throws, so the
        // method returns false without a commit.
        if(candidate.equals(val))
        {
          return true;
        }
      }

        Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + val);
      SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
      SharedPreferences.Editor editor = prefs.edit();

      editor.putInt(key, val);
      intCache.put(key, val);
      return editor.commit();

    } catch (Exception e)
    {
      e.printStackTrace();

    }
    return false;
  }
  /**
   * putLong
   *
   * @param key the pref key
   * @param val the long to be stored
   * @param ctx the context - to get the pref store
   * @return whethr the put operation was successful (true) or not(false)
   */
  public static boolean putLong(String key, Long val, Context ctx)
  {
    try
    {
      // if value is already in the cache, and set to same value, skip this time
      if(longCache.get(key) != null)
      {
        Long candidate  = (Long) longCache.get(key);
        // A null val takes the same path as in putInt and returns false.
        if(candidate.equals(val))
        {
          return true;
        }
      }

        Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + val);
      SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
      SharedPreferences.Editor editor = prefs.edit();

      editor.putLong(key, val);
      longCache.put(key, val);
      return editor.commit();

    } catch (Exception e)
    {
      e.printStackTrace();

    }
    return false;
  }

  /**
   * putString
   *
   * @param key the pref key
   * @param val the String to be stored
   * @param ctx the context - to get the pref store
   * @return whethr the put operation was successful (true) or not(false)
   */
  public static boolean putString(String key, String val, Context ctx)
  {
    try
    {
      // if value is already in the cache, and set to same value, skip this time
      if(stringCache.get(key) != null)
      {
        String candidate  = (String) stringCache.get(key);
        // A null val is written to the editor, but caching it throws, so the method returns false
        // before commit.
        if(candidate.equals(val))
        {
          return true;
        }
      }

        Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + val);
      SharedPreferences prefs = ctx.getSharedPreferences(primaryPrefsName, 0);
      SharedPreferences.Editor editor = prefs.edit();

      editor.putString(key, val);
      stringCache.put(key, val);

        return editor.commit();

    } catch (Exception e)
    {
      e.printStackTrace();

    }
    return false;
  }

    /**
     * putSecondaryString
     *
     * @param key the pref key
     * @param val the String to be stored
     * @param ctx the context - to get the pref store
     * @return whethr the put operation was successful (true) or not(false)
     */
    public static boolean putSecondaryString(String key, String val, Context ctx)
    {
        try
        {
            // if value is already in the cache, and set to same value, skip this time
            if (secondaryStringCache.get(key) != null)
            {
                String candidate = (String) secondaryStringCache.get(key);
                // The secondary file's own string cache is checked here, so values cached from
                // the primary file do not skip this write.
                if (candidate.equals(val))
                {
                    return true;
                }
            }

            Timber.tag("persist").d("Setting value on Preferences : " + key + ":" + val);
            SharedPreferences prefs = ctx.getSharedPreferences(secondaryPrefsName, 0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(key, val);
            secondaryStringCache.put(key, val);

            return editor.commit();

        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return false;
    }
}
