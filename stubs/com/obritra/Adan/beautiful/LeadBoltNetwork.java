package com.obritra.Adan.beautiful;

/** Stand-in for the LeadBolt ad network's SDK: shows nothing, like NoOpNetworkOne. */
public final class LeadBoltNetwork extends NoOpNetworkOne {
}
