/*
 * Starts activities through LaunchScheduler, calling prepare right before each schedule.
 * launchActivity schedules a given intent. launchNamedActivity resolves a class name relative to
 * the caller's package. A subclass of Activity is launched with FLAG_ACTIVITY_CLEAR_TOP; any other
 * class is built through its no-argument constructor, and each declared method named runIntent is
 * invoked with the activity. An unknown class logs a warning, and instantiation, access and
 * runIntent failures are swallowed.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchActivity(Activity activity, Intent intent) {
        LaunchScheduler.prepare();
        LaunchScheduler.schedule(activity, new IntentRequest(activity, intent));
    }

    public static void launchNamedActivity(Activity activity, String activityName, String tag) {
        // The name is relative to the caller's package; for example, package a.b and name Help
        // look up class a.b.Help.
        String fullName = activity.getPackageName() + "." + activityName;
        try {
            Class activityType = Activity.class;
            Class clazz = Class.forName(fullName);
            if (activityType.isAssignableFrom(clazz)) {
                Intent intent = new Intent(activity, clazz);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LaunchScheduler.prepare();
                LaunchScheduler.schedule(activity, new IntentRequest(activity, intent));
            } else {
                Object goMarket = clazz.newInstance();
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(goMarket, activity);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            Log.w("ActivityLauncher", String.format("Unknown class '%s' for '%s' activity.", fullName, tag));
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        }
    }
}
