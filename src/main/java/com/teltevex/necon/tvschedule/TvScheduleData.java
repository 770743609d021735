/*
 * Read-only access to channels and their program lists by position, plus a check for whether any
 * channel exists.
 */
package com.teltevex.necon.tvschedule;

import java.util.List;

public interface TvScheduleData {

	int getChannelCount();

	TvChannel getChannel(int channelPosition);

	List<TvProgram> getEvents(int channelPosition);

	TvProgram getEvent(int channelPosition, int eventPosition);

	boolean hasData();

}
