/*
 * Sends SetAVTransportURI, Play, Pause, Stop, Seek and SetVolume through the control point without
 * waiting, and tells the listeners when one fails. A daemon thread calls updateState about once a
 * second until dispose. Each time, it asks for the volume, the position and the transport state
 * one after another. It keeps the volume and tells the listeners the position and any change of
 * state. setURIandPlay checks the item's URL on its own thread, then sets the URI, and plays only
 * once that succeeds.
 */
package com.obderix.hishare.processor.impl;

import android.util.Log;

import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.utility.Utility;

import java.util.List;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;

/**
 * Controls a renderer through its AVTransport and RenderingControl services. While it is current
 * it asks the renderer about once a second where it is, and tells the listeners.
 */
public class DMRProcessorImpl implements DMRProcessor {
	private static final String TAG = "DMRProcessorImpl";

	private final ControlPoint m_controlPoint;
	private final Service m_avTransport;
	private final Service m_renderingControl;
	private final List<DMRProcessorListener> m_listeners;
	private final int m_maxVolume;
	/**
	 * Written by both setVolume and the poller thread, hence volatile.
	 */
	private volatile int m_volume;
	private volatile PlaylistItem m_currentItem;
	private volatile boolean m_running = true;
	/**
	 * Read and written only on the poller thread, through stateChanged.
	 */
	private String m_state;

	public DMRProcessorImpl(Device device, ControlPoint controlPoint, List<DMRProcessorListener> listeners) {
		m_controlPoint = controlPoint;
		m_listeners = listeners;
		m_avTransport = device.findService(new UDAServiceType("AVTransport"));
		m_renderingControl = device.findService(new UDAServiceType("RenderingControl"));
		// Defaults to 100 when the renderer has no RenderingControl or no maximum for Volume.
		Long max = m_renderingControl == null ? null : m_renderingControl.getAllowedMaximum("Volume");
		m_maxVolume = max == null ? 100 : max.intValue();
		Thread poller = new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_running) {
					updateState();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "DMRProcessor");
		// A daemon thread won't keep the process alive; it ends on dispose or when interrupted.
		poller.setDaemon(true);
		poller.start();
	}

	/** Stops asking the renderer; the processor is no longer current. */
	public void dispose() {
		// The loop sees the flag when it next wakes, so at most one more poll can run.
		m_running = false;
	}

	@Override
	public void setURIandPlay(final PlaylistItem item) {
		if (item == null) {
			return;
		}
		// Set before the URL check, so getCurrentItem returns this item even when it turns out
		// unreachable.
		m_currentItem = item;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (DMRProcessorListener listener : m_listeners) {
					listener.onCheckURLStart();
				}
				// Listeners hear the start and end of the check, and then an error event alone if
				// it fails.
				boolean reachable = Utility.checkItemURL(item);
				for (DMRProcessorListener listener : m_listeners) {
					listener.onCheckURLEnd();
				}
				if (!reachable) {
					for (DMRProcessorListener listener : m_listeners) {
						listener.onErrorEvent("Cannot open " + item.getUrl());
					}
					return;
				}
				ActionInvocation set = invocation(m_avTransport, "SetAVTransportURI");
				set.setInput("CurrentURI", item.getUrl());
				set.setInput("CurrentURIMetaData", "");
				// Play is sent only after the renderer accepts the URI, so it never starts the
				// previous media.
				execute(set, new Runnable() {
					@Override
					public void run() {
						play();
					}
				});
			}
		}, "SetURIandPlay").start();
	}

	@Override
	public void play() {
		ActionInvocation play = invocation(m_avTransport, "Play");
		play.setInput("Speed", "1");
		execute(play, null);
	}

	@Override
	public void pause() {
		execute(invocation(m_avTransport, "Pause"), null);
	}

	@Override
	public void stop() {
		execute(invocation(m_avTransport, "Stop"), null);
	}

	@Override
	public void seek(String time) {
		ActionInvocation seek = invocation(m_avTransport, "Seek");
		seek.setInput("Unit", "REL_TIME");
		// The target is a time relative to the track's start, sent as given.
		seek.setInput("Target", time);
		execute(seek, null);
	}

	@Override
	public void setVolume(int volume) {
		ActionInvocation set = invocation(m_renderingControl, "SetVolume");
		set.setInput("Channel", "Master");
		set.setInput("DesiredVolume", volume);
		// Kept at once; the next poll overwrites it with what the renderer reports.
		m_volume = volume;
		execute(set, null);
	}

	@Override
	public int getVolume() {
		return m_volume;
	}

	@Override
	public int getMaxVolume() {
		return m_maxVolume;
	}

	@Override
	public PlaylistItem getCurrentItem() {
		return m_currentItem;
	}

	private static ActionInvocation invocation(Service service, String name) {
		ActionInvocation invocation = new ActionInvocation(service.getAction(name));
		// Each action here addresses transport and rendering instance 0.
		invocation.setInput("InstanceID", 0);
		return invocation;
	}

	/** Runs the action on the control point; then runs after it succeeds. */
	private void execute(ActionInvocation invocation, final Runnable then) {
		// The control point runs the action on its own, so these methods return at once.
		m_controlPoint.execute(new ActionCallback(invocation) {
			@Override
			public void success(ActionInvocation invocation) {
				if (then != null) {
					then.run();
				}
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.e(TAG, invocation.getAction().getName() + ": " + defaultMsg);
				// Each listener gets the failed action, the response and the message.
				for (DMRProcessorListener listener : m_listeners) {
					listener.onActionFail(invocation.getAction(), operation, defaultMsg);
				}
			}
		});
	}

	/** Asks the renderer for its volume, position and state, on the calling thread. */
	private void updateState() {
		final ActionInvocation volume = invocation(m_renderingControl, "GetVolume");
		volume.setInput("Channel", "Master");
		final ActionInvocation position = invocation(m_avTransport, "GetPositionInfo");
		final ActionInvocation transport = invocation(m_avTransport, "GetTransportInfo");
		for (ActionInvocation invocation : new ActionInvocation[] { volume, position, transport }) {
			// Calling run directly performs the action on the poller thread and waits for it, so
			// the three requests go out in order.
			new ActionCallback(invocation) {
				@Override
				public void success(ActionInvocation invocation) {
					// The invocation is matched by identity to the one of the three that finished.
					if (invocation == volume) {
						m_volume = Integer.parseInt(volume.getOutput("CurrentVolume"));
					} else if (invocation == position) {
						long current = Utility.getTimeSeconds(position.getOutput("RelTime"));
						long max = Utility.getTimeSeconds(position.getOutput("TrackDuration"));
						for (DMRProcessorListener listener : m_listeners) {
							listener.onUpdatePosition(current, max);
						}
					} else {
						stateChanged(transport.getOutput("CurrentTransportState"));
					}
				}

				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
					Log.w(TAG, invocation.getAction().getName() + ": " + defaultMsg);
				}
			}.run();
		}
	}

	private void stateChanged(String state) {
		// Listeners hear only changes; null is ignored. States other than the three handled below
		// are still recorded. So PLAYING, then TRANSITIONING, then PLAYING calls onPlaying twice.
		if (state == null || state.equals(m_state)) {
			return;
		}
		m_state = state;
		for (DMRProcessorListener listener : m_listeners) {
			if (state.equals("PLAYING")) {
				listener.onPlaying();
			} else if (state.equals("PAUSED_PLAYBACK")) {
				listener.onPaused();
			} else if (state.equals("STOPPED") || state.equals("NO_MEDIA_PRESENT")) {
				listener.onStoped();
			}
		}
	}
}
