/*
 * Holds four static int arrays, one per enum, indexed by ordinal, from which switches take a
 * constant's fixed case number. Each array gets its length from values().length when the class
 * loads. Each constant's slot is then filled in its own try block, so one failure leaves the other
 * slots set.
 */
package com.obritra.Adan.beautiful;

/**
 * Maps enum ordinals to fixed case numbers starting at 1. Switches stay correct even if the enum
 * constants are reordered.
 */
final class SwitchMapHolder
{
    /**
     * This array is sized here; the other three are sized inside the static block before being
     * filled.
     */
    static final int[] PLAY_ORDER = new int[PlayOrder.values().length];
    static final int[] ERROR_TYPE;
    static final int[] PLAYER_STATE;
    static final int[] REPEAT_MODE;

    static
    {
        // A NoSuchFieldError is swallowed so a constant missing at runtime leaves its slot at 0.
        // No case matches 0, and class loading still succeeds.
        try
        {
            // Example: if SHUFFLE were declared first, slot 0 would hold 2 and slot 1 would hold
            // 1, and a switch on case 2 would still mean SHUFFLE.
            PLAY_ORDER[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            PLAY_ORDER[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        // Each final array is assigned exactly once, just before its slots are filled, which is
        // what lets the three fields stay final without an initializer.
        ERROR_TYPE = new int[ErrorType.values().length];
        try
        {
            ERROR_TYPE[ErrorType.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            ERROR_TYPE[ErrorType.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            ERROR_TYPE[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        // For example, Paused always maps to 4 whatever its ordinal.
        PLAYER_STATE = new int[PlayerState.values().length];
        try
        {
            PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        // With OFF, ONE_TRACK and ALL_TRACKS declared in that order, this array ends up {1, 2, 3}.
        REPEAT_MODE = new int[RepeatMode.values().length];
        try
        {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
