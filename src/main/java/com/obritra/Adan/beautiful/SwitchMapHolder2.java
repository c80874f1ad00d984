package com.obritra.Adan.beautiful;

/**
 * Maps enum ordinals to fixed case numbers starting at 1. Switches stay correct even if the enum
 * constants are reordered.
 */
final class SwitchMapHolder2
{
    /**
     * This array is sized here; the other three are sized inside the static block before being
     * filled.
     */
    static final int[] $SwitchMap$com$ramadan$Adan$beautiful$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$ramadan$Adan$beautiful$ErrorType;
    static final int[] $SwitchMap$com$ramadan$Adan$beautiful$PlayerState;
    static final int[] $SwitchMap$com$ramadan$Adan$beautiful$RepeatMode;

    static
    {
        // A NoSuchFieldError is swallowed so a constant missing at runtime leaves its slot at 0.
        // No case matches 0, and class loading still succeeds.
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        $SwitchMap$com$ramadan$Adan$beautiful$ErrorType = new int[ErrorType.values().length];
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        // For example, Paused always maps to 4 whatever its ordinal.
        $SwitchMap$com$ramadan$Adan$beautiful$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        $SwitchMap$com$ramadan$Adan$beautiful$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$ramadan$Adan$beautiful$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
