/* Stand-in for the maker's native core libTCEffectPlayer, which cannot be had: an empty library,
   so that AnimInfoParser's System.loadLibrary("TCEffectPlayer") finds one. It exports nothing. */
