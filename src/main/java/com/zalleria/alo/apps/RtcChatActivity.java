/*
 * A base activity that connects the WebRTC chat client to an Android screen. It receives
 * signalling, session and peer-connection callbacks, moves most of them onto the UI thread, and
 * passes them on to RtcChatClient, to the session, or to the attached RtcChatSink. onCreate sets
 * up logging, the video size, the listeners and the frame-tracking worker, and onDestroy undoes
 * this. During a call, the caller creates an offer once the session is created, the callee answers
 * a remote offer, local SDP and ICE candidates are sent through the session, and ICE connect or
 * disconnect marks the session alive or ends it. Every teardown path drops the activity's session
 * listeners and then stops the audio manager in onChatTerminate.
 */
package com.zalleria.alo.apps;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalleria.alo.AloApplication;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.alortc.AloRtcOverlayVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoFilter;
import com.zalleria.alo.alortc.AloRtcVideoFilterChangeListener;
import com.zalleria.alo.alortc.AloVideoManager;
import com.zalleria.alo.common.logger.Log;
import com.zalleria.alo.common.logger.LogHandler;
import com.zalleria.alo.common.logger.LogWrapper;
import com.zalleria.alo.common.logger.MessageOnlyLogFilter;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.network.ChatSpec;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.PeerChatCreator;
import com.zalleria.alo.rtc.Room;
import com.zalleria.alo.rtc.RtcCapturer;
import com.zalleria.alo.rtc.RtcChatArguments;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.rtc.RtcChatContext;
import com.zalleria.alo.rtc.RtcClientEvents;
import com.zalleria.alo.rtc.RtcClientSessionEvents;
import com.zalleria.alo.rtc.RtcConnectionEvents;
import com.zalleria.alo.rtc.RtcFrameWorker;
import com.zalleria.alo.rtc.RtcPeerChannel;
import com.zalleria.alo.rtc.RtcSignalEvents;
import com.zalleria.alo.rtc.WebSocketChatSession;
import com.zalleria.alo.ui.RtcChatHost;
import com.zalleria.alo.ui.RtcChatSink;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.vision.FaceTrackerWorker;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.FrameCameraEnumerator;
import org.webrtc.IceCandidate;
import org.webrtc.RtcVideoFormat;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

/**
 * Subclasses must supply startAloChat, the tracker callback and the handlers for failed calls,
 * failed answers and rejections. The other hooks forward to mChatSink when one is set and do
 * nothing otherwise.
 */
public abstract class RtcChatActivity extends SoftInputBaseActivity
		implements RtcChatContext, RtcSignalEvents, RtcClientSessionEvents, RtcConnectionEvents,
		PeerChatCreator.CreateChatCallback, RtcChatHost {

	static {
		// 리소스의 벡터 드로어블을 사용하기 위해서.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * CopyOnWriteArraySet keeps registration order, ignores a listener added twice and lets the
	 * socket thread iterate while the UI thread removes. The activity adds itself in onCreate and
	 * removes itself in onDestroy.
	 */
	private Set<RtcClientSessionEvents> mRtcClientSessionEvents = new CopyOnWriteArraySet<>();
	/**
	 * Created lazily by startRtcAudioManager and set back to null when closed. Every wrapper
	 * checks for null, so pause, resume and mode changes do nothing before a chat starts the
	 * manager.
	 */
	protected AppRTCAudioManager mAudioManager = null;
	/**
	 * A single looper thread for web-socket sessions. getWebSocketThread creates it on first use
	 * and reuses it for later chats; it is stopped only in onDestroy.
	 */
	private LooperExecutor mWebThread;

	/**
	 * java.util.logging hands back one shared logger per name, so this is the logger registered
	 * under RtcChatClient's simple name. onCreate routes its output only to mLogHandler.
	 */
	private Logger mLogger = Logger.getLogger(RtcChatClient.class.getSimpleName());
	private LogHandler mLogHandler = new LogHandler("[RTC]");
	/**
	 * Latch for the first error. Once it is set, onHandleError ignores every later error until
	 * startChat resets it for a new chat.
	 */
	private boolean isError;

	private FirebaseAnalytics mFirebaseAnalytics;
	private FrameTrackerWorker mFaceTrackerWorker;

	protected RtcChatSink mChatSink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Turning off parent handlers keeps RTC records away from the root handler, and Level.ALL
		// lets the fine() messages in this class through to mLogHandler.
		mLogger.setUseParentHandlers(false);
		mLogger.setLevel(Level.ALL);
		mLogger.addHandler(mLogHandler);

		// Written into static RtcChatArguments state before the client is initialised below, so
		// the debug flag follows the application build and capture is fixed at 640 by 480.
		RtcChatArguments.setDebugEnabled(AloApplication.DEBUG);
		RtcChatArguments.setVideoWidth(640);
		RtcChatArguments.setVideoHeight(480);

		// The activity acts as both the context and the callback. The client-events listener is
		// the anonymous object at the end of the class, and the activity also joins its own
		// session-events set.
		RtcChatClient.instance().initialize(this, this);
		RtcChatClient.instance().addRtcClientEventsListener(mRtcClientEvents);
		addRtcClientSessionEventsListener(this);

		// Also called from onResume. The null check inside keeps a single worker, but that worker
		// is handed to AloVideoManager again on each call.
		setUpFaceTrackerWorker();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The log chain is rebuilt on every onStart, with a LogWrapper first and a
		// MessageOnlyLogFilter after it, and it replaces whatever node was set before.
		LogWrapper logWrapper = new LogWrapper();
		logWrapper.setNext(new MessageOnlyLogFilter());
		Log.setLogNode(logWrapper);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setUpFaceTrackerWorker();
		// This has an effect only when a chat has already started the audio manager.
		resumeRtcAudioManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseRtcAudioManager();
	}

	@Override
	protected void onDestroy() {
		// 세션을 정리함.
		RtcChatClient.instance().destroy(this);
		RtcChatClient.instance().removeRtcClientEventsListener(mRtcClientEvents);
		removeRtcClientSessionEventsListener(this);

		// The looper exists only if getWebSocketThread has run at least once.
		if (mWebThread != null) {
			mWebThread.requestStop();
		}

		// The audio manager closes before super.onDestroy. The log handler is removed last so that
		// messages logged during teardown still reach it.
		stopRtcAudioManager();

		super.onDestroy();

		mLogger.removeHandler(mLogHandler);
	}

	@Override
	public ChatSession createChatSession(Set<RtcClientSessionEvents> events,
			LooperExecutor looper) {
		// Each session is created as a WebSocketChatSession. The many casts in this class depend
		// on that, so another ChatSession type would throw ClassCastException inside the
		// callbacks.
		return new WebSocketChatSession(events, looper);
	}

	@Override
	public void onCreateChatComplete(final ChatSession session) {
		WebSocketChatSession webClient = (WebSocketChatSession) session;
		// The update call runs on the callback's thread, and the offer check is then posted to the
		// UI thread. Only the caller creates an offer, and only while its peer channel has no
		// local SDP, so a repeated completion creates nothing more.
		webClient.update(513);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Room channelParameter = session.getRoom();
				boolean isCaller = channelParameter.isCaller;
				RtcPeerChannel peerChannel = session.getPeerChannel();
				if (isCaller && !peerChannel.hasLocalSdp()) {
					RtcChatClient.instance().createOfferSdp(session);
				}
			}
		});
	}

	@Override
	public boolean addRtcClientSessionEventsListener(RtcClientSessionEvents events) {
		return mRtcClientSessionEvents.add(events);
	}

	@Override
	public boolean removeRtcClientSessionEventsListener(RtcClientSessionEvents events) {
		return mRtcClientSessionEvents.remove(events);
	}

	@Override
	public Set<RtcClientSessionEvents> getRtcClientSessionEvents() {
		return mRtcClientSessionEvents;
	}

	@Override
	public RtcCapturer createVideoCapturer() {
		// Capturers come from a FrameCameraEnumerator built on AloVideoManager's frame source. The
		// front camera is tried first, then any other camera, and the boolean records which one
		// was found. If neither works, the error is raised with a null session: the latch is set
		// and the error logged, but no session is asserted, and null is returned.
		mLogger.fine("Creating capturer using google vision camera.");
		RtcFrameWorker frameSource = AloVideoManager.get().getFrameSource();
		FrameCameraEnumerator enumerator = new FrameCameraEnumerator(frameSource);

		VideoCapturer videoCapturer = createFrontCameraCapturer(enumerator);
		if (videoCapturer != null) {
			return new RtcCapturer(videoCapturer, true);
		}

		VideoCapturer backCamera = createBackCameraCapturer(enumerator);
		if (backCamera != null) {
			return new RtcCapturer(backCamera, false);
		}

		onHandleError(null, "Failed to open camera");
		return null;
	}

	@Override
	public void onChannelOpen() {
		mLogger.fine("onChannelOpen() WebSocket channel is opened and successfully logged.");
	}

	@Override
	public void onRemoteDescription(final ChatSession client, final SessionDescription sdp) {
		// When the peer channel does not exist yet, the SDP is dropped and logged, not queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final RtcPeerChannel peerChannel = client.getPeerChannel();
				if (peerChannel == null) {
					mLogger.severe("onRemoteDescription() received remote sdp for non-initialized peer.");
					return;
				}
				WebSocketChatSession session = (WebSocketChatSession) client;
				long delta = session.getTimeDuration();
				mLogger.fine("onRemoteDescription() peer received remote " + sdp.type + " sdp, delay= " + delta + "ms");

				// The remote description is always applied first. The callee answers only if it
				// has no local SDP yet, so a repeated offer never produces a second answer.
				RtcChatClient.instance().setRemoteDescription(client, sdp);
				if (!peerChannel.isCaller()) {
					// Callee 일 경우 `answer`를 생성함.
					if (!peerChannel.hasLocalSdp()) {
						RtcChatClient.instance().createAnswerSdp(client);
					}
				}
				// Caller 일 경우 `nothing` 상태로 이어짐.
			}
		});
	}

	@Override
	public void onRemoteIceCandidate(final ChatSession client, final IceCandidate candidate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Candidates that arrive before the peer channel exists are dropped and logged.
				final RtcPeerChannel peerChannel = client.getPeerChannel();
				if (peerChannel == null) {
					mLogger.severe("onRemoteIceCandidate() received ICE candidate for non-initialized peer.");
					return;
				}
				mLogger.fine("onRemoteIceCandidate() receiving ICE candidates.");
				RtcChatClient.instance().addRemoteIceCandidate(client, candidate);
			}
		});
	}

	@Override
	public void onChannelClose(final ChatSession client) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLogger.fine("onChannelClose() remote end hung up. dropping peer connection.");

				// Passing false means the sink receives onRtcFinish before the session is
				// destroyed.
				finishChat(client, false);
			}
		});
	}

	@Override
	public void onChannelError(final ChatSession client, final String description) {
		// Channel errors and peer-connection errors go through the same latched handler, so only
		// the first of them after startChat tears anything down.
		onHandleError(client, description);
	}

	@Override
	/**
	 * 채팅 세션에 속한 `room` 정보가 들어옴.
	 */
	public void onRoomConnected(final ChatSession client, final Room room) {
		final WebSocketChatSession webClient = (WebSocketChatSession) client;
		long delta = webClient.getTimeDuration();
		AppLog.d("[ALORTC]",
				"RtcChatActivity.onRoomConnected() peer connection discover time duration, delay= " + delta + "ms, call-id: " + room.getCallId());

		// bindChat runs right away on the callback thread, while the ready-list removal and
		// onSessionConnected are posted. The sink is therefore bound before it hears that the
		// session connected.
		bindChat(client);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatSoftService chatService = (ChatSoftService) SoftFactory.get().getChatService();
				chatService.removeFromReadyChatList(webClient);

				onSessionConnected(webClient);
			}
		});
	}

	@Override
	public void onSuccessResponse(final ChatSession client, final String response, final JSONObject json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a "call" success reaches the sink; every other success response is ignored.
				if (response.equals("call")) {
					onTargetChatSuccess(client, json);
				}
			}
		});
	}

	@Override
	public void onFailResponse(final ChatSession client, final String response, final JSONObject json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Failures for "call" and for "answer" go to separate abstract handlers, and any
				// other failure type is ignored.
				if (response.equals("call")) {
					onFailCallResponse(client, json);
				} else if (response.equals("answer")) {
					onFailAnswerResponse(client, json);
				}
			}
		});
	}

	@Override
	public void onNotifyRejected(final ChatSession client, final String reason, final JSONObject json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The session is closed, not destroyed, and the sink receives onRtcFinish before
				// the subclass sees the rejection reason.
				closeChat(client, false);
				onNotifyChatRejected(reason, json);
			}
		});
	}

	@Override
	public void onChatObsoleted(final ChatSession client, final JSONObject json) {

	}

	@Override
	public void onLocalDescription(final ChatSession session, final SessionDescription sdp) {
		// The delay is read on the callback thread before posting. Whether an offer or an answer
		// is sent depends on the room's caller flag, and the bitrate cap is applied after sending,
		// only when the configured maximum is above zero.
		final long delta = ((WebSocketChatSession) session).getTimeDuration();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLogger.fine("onLocalDescription() sending " + sdp.type + " sdp, delay=" + delta + "ms");
				if (session.getRoom().isCaller) {
					session.sendOfferSdp(sdp);
				} else {
					session.sendAnswerSdp(sdp);
				}

				if (RtcChatArguments.getVideoMaxBitrate() > 0) {
					mLogger.fine("Set video maximum bitrate: " + RtcChatArguments.getVideoMaxBitrate());
					RtcChatClient.instance().setVideoMaxBitrate(session, RtcChatArguments.getVideoMaxBitrate());
				}
			}
		});
	}

	@Override
	public void onIceCandidate(final ChatSession session, final IceCandidate candidate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Local candidates are sent from the UI thread, the same thread that sends the
				// local SDP.
				session.sendLocalIceCandidate(candidate);
			}
		});
	}

	@Override
	public void onPeerConnectionStatsReady(final ChatSession client, final StatsReport[] reports) {

	}

	@Override
	public void onIceConnected(final ChatSession client) {
		final WebSocketChatSession webClient = (WebSocketChatSession) client;
		final long delta = webClient.getTimeDuration();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLogger.fine("onIceConnected() peer(" + webClient.getRoom().getCallId() + ") ICE connected, delay=" + delta + "ms");

				// The session is marked alive and updated before the sink is notified.
				// onIceDisconnected reverses both steps and then ends the chat.
				webClient.setAlive(true);
				webClient.update(769);

				onRtcConnected(webClient);
			}
		});
	}

	@Override
	public void onIceDisconnected(final ChatSession client) {
		final WebSocketChatSession webClient = (WebSocketChatSession) client;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLogger.fine("onIceDisconnected()");

				webClient.setAlive(false);
				webClient.update(1);

				// An ICE disconnect ends the call at once: the session is destroyed, with no wait
				// for reconnection.
				finishChat(webClient, false);
			}
		});
	}

	@Override
	public void onPeerConnectionError(final ChatSession client, final String description) {
		onHandleError(client, description);
	}

	@Override
	public void onPeerMessage(ChatSession client, JSONObject msg) {

	}

	@Override
	public void startChat(final ChatSpec spec) {
		// Clearing the latch lets the new chat's first error be handled. The subclass then starts
		// the chat on the shared web-socket looper.
		isError = false;
		startAloChat(spec, getWebSocketThread());
	}

	@Override
	public void finishChat(ChatSession session, boolean byRtcEvent) {
		// A null session is ignored. When byRtcEvent is true, the sink's onRtcFinish is skipped.
		// After the destroy, the activity unregisters from the session's signal and connection
		// events, so later callbacks from it no longer arrive here.
		if (session == null) {
			return;
		}

		ChatSession client = session;
		WebSocketChatSession webClient = (WebSocketChatSession) client;
		if (!byRtcEvent) {
			onRtcFinish(webClient);
		}

		RtcChatClient.instance().destroyChatSession(this, session);

		webClient.removeRtcSignalEventsListener(this);
		webClient.removeRtcConnectionEventsListener(this);

		onChatTerminate(webClient);
	}

	@Override
	public void closeChat(ChatSession session, boolean byRtcEvent) {
		if (session == null) {
			return;
		}

		ChatSession client = session;
		WebSocketChatSession webClient = (WebSocketChatSession) client;
		if (!byRtcEvent) {
			onRtcFinish(webClient);
		}

		// This is the same as finishChat, except that the session is closed through
		// closeChatSession and not destroyed.
		RtcChatClient.instance().closeChatSession(this, session);

		webClient.removeRtcSignalEventsListener(this);
		webClient.removeRtcConnectionEventsListener(this);

		onChatTerminate(webClient);
	}

	@Override
	public void assertChat(ChatSession session) {
		if (session == null) {
			return;
		}

		WebSocketChatSession webClient = (WebSocketChatSession) session;
		// The sink gets onAssertChat in place of onRtcFinish, and the destroy path follows.
		// onHandleError calls this for the first error that carries a session.
		onAssertChat(webClient);

		RtcChatClient.instance().destroyChatSession(this, session);

		webClient.removeRtcSignalEventsListener(this);
		webClient.removeRtcConnectionEventsListener(this);

		onChatTerminate(webClient);
	}

	@Override
	public void finishChat() {
		// Ends every session and closes the chat service. The hooks then receive null, so any
		// override of onRtcFinish or onChatTerminate must accept a null session.
		RtcChatClient.instance().destroyChatSessions(this);
		((ChatSoftService) SoftFactory.get().getChatService()).close();

		onRtcFinish(null);
		onChatTerminate(null);
	}

	@Override
	public void setChatSink(RtcChatSink chatSink) {
		mChatSink = chatSink;
	}

	@Override
	public void startVideo() {
		RtcChatClient.instance().startVideo();
	}

	@Override
	public void stopVideo() {
		RtcChatClient.instance().stopVideo();
	}

	@Override
	public boolean isAudioEnabled() {
		return RtcChatClient.instance().isAudioEnabled();
	}

	@Override
	public void enableAudio(boolean enable) {
		RtcChatClient.instance().enableAudio(enable);
	}

	@Override
	public void disposeRtcView() {
		// Does nothing when no sink has been set.
		if (mChatSink != null) {
			mChatSink.disposeRtcView();
		}
	}

	protected abstract void startAloChat(ChatSpec spec,
			LooperExecutor looper);

	private void setUpFaceTrackerWorker() {
		// The worker is built once. Its listener prepares overlay filters with the frame source's
		// current size and orientation and the camera facing reported by RtcChatClient.
		if (mFaceTrackerWorker == null) {
			mFaceTrackerWorker = new FrameTrackerWorker(getApplicationContext(), getTrackerCreateCallback());
			mFaceTrackerWorker.setAloRtcVideoFilterChangeListener(new AloRtcVideoFilterChangeListener() {
				@Override
				public void onAloRtcVideoChanged(AloRtcVideoFilter newAloRtcVideoFilter) {
					// 13: 오버레이 필터 타입
					if (newAloRtcVideoFilter.getVideoType() == 13) {
						RtcFrameWorker frameSource = AloVideoManager.get().getFrameSource();
						boolean isFrontCamera = RtcChatClient.instance().isFrontCamera();
						AloRtcOverlayVideoFilter filter = ((AloRtcOverlayVideoFilter) newAloRtcVideoFilter);
						RtcVideoFormat videoFormat = frameSource.getVideoFormat();
						// The cast depends on the type check above; other filter types need no
						// preparation here.
						filter.prepare(videoFormat.width, videoFormat.height, frameSource.getOrientation(), isFrontCamera);
					}
				}
			});
		}

		AloVideoManager.get().setFrameWorker(mFaceTrackerWorker);
	}

	private VideoCapturer createFrontCameraCapturer(CameraEnumerator enumerator) {
		// Devices are tried in enumerator order, and a device whose createCapturer returns null is
		// skipped in favour of the next front-facing one. No camera event handler is passed.
		final String[] deviceNames = enumerator.getDeviceNames();

		mLogger.fine("Looking for front facing cameras.");
		for (String deviceName : deviceNames) {
			if (enumerator.isFrontFacing(deviceName)) {
				mLogger.fine("Creating front facing camera capturer.");
				CameraVideoCapturer videoCapturer =
						enumerator.createCapturer(deviceName, null);
				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		return null;
	}

	private boolean useCamera2() {
		return Camera2Enumerator.isSupported(this);
	}

	private VideoCapturer createBackCameraCapturer(CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();

		mLogger.fine("Looking for other cameras.");
		for (String deviceName : deviceNames) {
			// The reverse of the front-camera search: it takes the first device that is not
			// front-facing and can create a capturer.
			if (!enumerator.isFrontFacing(deviceName)) {
				mLogger.fine("Creating other camera capturer.");
				CameraVideoCapturer videoCapturer =
						enumerator.createCapturer(deviceName, null);
				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		return null;
	}

	protected abstract FaceTrackerWorker.TrackerCreateCallback getTrackerCreateCallback();

	protected void onCameraCaptureStart(RtcVideoFormat videoFormat, int rotation, boolean isFrontCamera) {
		// Reapplies the currently selected video type, with the analytics instance, each time the
		// camera starts capturing.
		int videoType = AloVideoManager.get().getCurrentVideoType();
		AloVideoManager.get().applyVideo(videoType, mFirebaseAnalytics);
	}

	protected void onCameraCaptureStop() {

	}

	public void startRtcAudioManager() {
		// A second call while a manager is open does nothing. Audio state changes are forwarded to
		// the onAudioManagerChangedState hook.
		if (mAudioManager == null) {
			mAudioManager = AppRTCAudioManager.create(this, new Runnable() {
				public void run() {
					RtcChatActivity.this.onAudioManagerChangedState();
				}
			});
			mAudioManager.init();
		}
	}

	public void stopRtcAudioManager() {
		if (mAudioManager != null) {
			// Setting the field to null lets a later startRtcAudioManager build a fresh manager,
			// and it makes a second stop, such as in onDestroy after a chat ended, do nothing.
			mAudioManager.close();
			mAudioManager = null;
		}
	}

	protected void onAudioManagerChangedState() {
	}

	public void setRtcAudioMode(int newMode) {
		// Ignored when no manager is open.
		if (mAudioManager != null) {
			mAudioManager.setAudioMode(newMode);
		}
	}

	protected void resumeRtcAudioManager() {
		if (mAudioManager != null) {
			mAudioManager.onResume();
		}
	}

	protected void pauseRtcAudioManager() {
		if (mAudioManager != null) {
			mAudioManager.onPause();
		}
	}

	private void onHandleError(final ChatSession client, final String description) {
		// The latch is checked on the UI thread. For example, a peer-connection error followed by
		// a channel error asserts the session only once. The call id is read before assertChat
		// tears the session down.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					isError = true;

					if (client == null) {
						AppLog.e("[ALORTC]",
								"RtcChatActivity.onHandleError() has critical error " + description);
					} else {
						WebSocketChatSession webClient = (WebSocketChatSession) client;
						String callId = webClient.getCallId();
						assertChat(webClient);
						AppLog.e("[ALORTC]",
								"RtcChatActivity.onHandleError() Peer(" + callId + ") has critical error " + description);
					}
				}
			}
		});
	}

	protected LooperExecutor getWebSocketThread() {
		// Started once, then reused by every later chat until onDestroy.
		if (mWebThread == null) {
			mWebThread = new LooperExecutor();
			mWebThread.requestStart();
		}
		return mWebThread;
	}

	protected void onTargetChatSuccess(ChatSession session, JSONObject response) {
		if (mChatSink != null) {
			mChatSink.onTargetChatSuccess(session, response);
		}
	}

	protected abstract void onFailCallResponse(ChatSession session, JSONObject response);

	protected abstract void onNotifyChatRejected(String reason, JSONObject response);

	protected abstract void onFailAnswerResponse(ChatSession session, JSONObject response);

	private void bindChat(ChatSession session) {
		// Binding needs a sink. Without one, the session is only logged and nothing is bound.
		if (mChatSink != null) {
			AppLog.e("RtcChatClient", "createChat not null");
			mChatSink.bindChat(this, session);
		} else {
			AppLog.e("RtcChatClient", "failed to createChat null");
		}
	}

	protected void onRtcStart(WebSocketChatSession session) {
		if (mChatSink != null) {
			mChatSink.onRtcStart(session);
		}

		// The audio manager starts after the sink is told that RTC has started.
		startRtcAudioManager();
	}

	protected void onSessionConnected(WebSocketChatSession session) {
		if (mChatSink != null) {
			mChatSink.onSessionConnected(session);
		}
	}

	protected void onRtcConnected(WebSocketChatSession session) {
		if (mChatSink != null) {
			mChatSink.onRtcConnected(session);
		}
	}

	protected void onRtcFinish(WebSocketChatSession session) {
		if (mChatSink != null) {
			mChatSink.onRtcFinish(session);
		}
	}

	protected void onAssertChat(WebSocketChatSession session) {
		if (mChatSink != null) {
			mChatSink.onAssertChat(session);
		}
	}

	protected void onChatTerminate(WebSocketChatSession session) {
		// Every teardown path ends here. An override that does not call super leaves the audio
		// manager open.
		stopRtcAudioManager();
	}

	/**
	 * Runs the base tracker's init and release first, then posts onCameraCaptureStart or
	 * onCameraCaptureStop to the UI thread so that subclasses handle them there.
	 */
	private class FrameTrackerWorker extends FaceTrackerWorker {
		FrameTrackerWorker(Context context, TrackerCreateCallback callback) {
			super(context, callback);
		}

		@Override
		public void onInit(final RtcVideoFormat videoFormat, final int rotation, final boolean isFrontCamera) {
			super.onInit(videoFormat, rotation, isFrontCamera);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCameraCaptureStart(videoFormat, rotation, isFrontCamera);
				}
			});
		}

		@Override
		public void onRelease() {
			super.onRelease();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCameraCaptureStop();
				}
			});
		}
	}

	/**
	 * A client error only sets the latch and tears nothing down. After that, onHandleError ignores
	 * all errors until the next startChat.
	 */
	private RtcClientEvents mRtcClientEvents = new RtcClientEvents() {

		@Override
		public void onRtcClientError(final String description) {
			AppLog.e("[ALO]", "RtcChatActivity has RtcClient error: " + description);

			if (!isError) {
				isError = true;
			}
		}

		@Override
		public void onRtcClientClosed() {
			AppLog.d("[ALO]", "AloActivity RtcChatClient closed.");
		}
	};
}
