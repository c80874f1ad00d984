package com.obritra.Adan.beautiful;

/** Stand-in for the LeadBolt ad network's SDK: shows nothing. */
public final class LeadBoltNetwork extends StandInAdNetwork {
}
