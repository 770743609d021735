/*
 * Callbacks fired when a channel, a program or the reset button in the schedule is tapped.
 */
package com.teltevex.necon.tvschedule;

public interface TvScheduleClickListener {

	void onChannelClicked(int channelPosition, TvChannel channel);

	void onEventClicked(int channelPosition, int eventPosition, TvProgram event);

	void onResetButtonClicked();

}
