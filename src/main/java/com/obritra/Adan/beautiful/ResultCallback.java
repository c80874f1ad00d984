package com.obritra.Adan.beautiful;

/**
 * A load task that hands its result to a listener.
 */
interface ResultCallback extends LoadTask {
}
