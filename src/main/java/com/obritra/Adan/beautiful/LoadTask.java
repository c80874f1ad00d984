/*
 * Declares only cancel, so holders can stop a load but cannot start one.
 */
package com.obritra.Adan.beautiful;

/**
 * A running track-info load, as the screens hold it to cancel it. AsyncTask's own cancel
 * implements it.
 */
interface LoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
