package com.vallenex.itvfusion.tv.yourtv;

/** The TV guide's schedule browse class of this app, handed to EpgDataManager at session creation. */
public class AndroidTvSchedule {
}
