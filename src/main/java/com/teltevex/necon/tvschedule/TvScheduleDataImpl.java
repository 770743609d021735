/*
 * Holds schedule data as two parallel lists built from a channel-to-programs map, so one index
 * selects both a channel and its programs; every getter is a plain list lookup.
 */
package com.teltevex.necon.tvschedule;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class TvScheduleDataImpl implements TvScheduleData {

	private List<TvChannel> channels = Lists.newArrayList();
	private List<List<TvProgram>> events = Lists.newArrayList();

	public TvScheduleDataImpl(Map<TvChannel, List<TvProgram>> channelListMap) {
		// keySet and values of the same map iterate in the same order, so index i in both lists
		// refers to one map entry; with a LinkedHashMap that is insertion order.
		channels = Lists.newArrayList(channelListMap.keySet());
		events = Lists.newArrayList(channelListMap.values());
	}

	@Override
	public TvChannel getChannel(int channelPosition) {
		return channels.get(channelPosition);
	}

	@Override
	public List<TvProgram> getEvents(int channelPosition) {
		return events.get(channelPosition);
	}

	@Override
	public TvProgram getEvent(int channelPosition, int eventPosition) {
		return events.get(channelPosition).get(eventPosition);
	}

	@Override
	public int getChannelCount() {
		return channels.size();
	}

	@Override
	public boolean hasData() {
		return !channels.isEmpty();
	}

}
