/*
 * Wraps one WebRTC PeerConnection for a chat session and routes its SDP and peer-connection
 * callbacks, tagged with that session, to the adapters of the RtcChatClient singleton. Instances
 * come only from the static factories, which wire the observers and hand the channel to the client
 * through bindChat. Remote ICE candidates are buffered until setSdpSuccess sees both descriptions
 * applied, then drained into the connection. Local candidates are collected under a shared lock
 * for callers to read. Once handleChatError latches isError, most operations silently do nothing.
 */
package com.zalleria.alo.rtc;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RtcPeerChannel {

	public static final String VIDEO_TRACK_TYPE = "video";
	private static final int BPS_IN_KBPS = 1000;

	private PeerConnection mPeerConnection;
	private RtcPcObserver mPcObserver;
	private RtcSdpObserver mSdpObserver;
	/**
	 * Synchronized list, and its adds also run under mLocalCandidateLock, so a caller holding
	 * getLocalCandidateLock() can iterate the list returned by getLocalIceCandidate() without it
	 * changing.
	 */
	private List<IceCandidate> mQueuedLocalCandidates;
	/**
	 * Non-null while remote candidates must be buffered; drainCandidates sets it to null, and from
	 * then on addRemoteIceCandidate hands candidates straight to the connection.
	 */
	private LinkedList<IceCandidate> mQueuedRemoteCandidates;
	private MediaStream mLocalMediaStream;
	private VideoTrack mLocalVideoTrack;
	private AudioTrack mLocalAudioTrack;
	private RtpSender mLocalVideoSender;
	private MediaStream mRemoteMediaStream;
	private VideoTrack mRemoteVideoTrack;
	private AudioTrack mRemoteAudioTrack;
	private PeerChatCreator mChatCreator;
	/**
	 * Set through setLocalSdp; RtcSdpObserver.onCreateSuccess treats a non-null value as a second
	 * SDP creation and raises a chat error.
	 */
	private SessionDescription mLocalSdp;
	private VideoRenderer.Callbacks mLocalRender;
	private VideoRenderer.Callbacks mRemoteRender;
	private ChatSession.StatsEvent mStatsEvent;
	private Object mLocalCandidateLock = new Object();
	/**
	 * A java.util.Timer cannot be reused after cancel(), so after close() or
	 * enableStatsEvents(false) any later schedule throws IllegalStateException, which
	 * enableStatsEvents catches and logs.
	 */
	private Timer mStatsTimer = new Timer();
	private boolean isCaller;
	private boolean isSelf;
	/**
	 * One-way latch: set once by handleChatError and never cleared.
	 */
	private boolean isError;
	private Logger mLogger = Logger.getLogger("RtcChatClient");

	private RtcPeerChannel(){};

	/**
	 * Builds the channel for a real remote session, with remote rendering and stats delivery
	 * through the client.
	 */
	public static void create(
		RtcChatContext context, 
		ChatSession session, 
		EglBase.Context sharedContext, 
		VideoRenderer.Callbacks localRender,
		VideoRenderer.Callbacks remoteRender) {

		RtcChatClient client = RtcChatClient.instance();
		RtcPeerChannel peerChannel = new RtcPeerChannel();
		peerChannel.mChatCreator = client;
		peerChannel.mPcObserver = new RtcPcObserver(session, client.getPcRouteAdapter());
		peerChannel.mSdpObserver = new RtcSdpObserver(session, client.getSdpRouteAdapter());
		peerChannel.mLocalRender = localRender;
		peerChannel.mRemoteRender = remoteRender;
		peerChannel.mQueuedRemoteCandidates = new LinkedList<>();
		peerChannel.mQueuedLocalCandidates = Collections.synchronizedList(new LinkedList<IceCandidate>());
		peerChannel.mStatsEvent = client;
		peerChannel.isCaller = false;
		// The channel must be registered on the session before binding, because RtcSdpObserver
		// looks the channel up through mSession.getPeerChannel().
		session.setPeerChannel(peerChannel);
		client.bindChat(context, peerChannel, session, sharedContext);
	}

	/**
	 * Builds a local-only preview channel; with a null session, RtcPcObserver drops every
	 * connection event, and there is no remote render or stats listener.
	 */
	public static void createSelf(
		RtcChatContext context,
		EglBase.Context sharedContext,
		VideoRenderer.Callbacks localRender){

		RtcChatClient client = RtcChatClient.instance();
		RtcPeerChannel peerChannel = new RtcPeerChannel();
		peerChannel.mChatCreator = client;
		peerChannel.mPcObserver = new RtcPcObserver(null, client.getPcRouteAdapter());
		peerChannel.mSdpObserver = new RtcSdpObserver(null, client.getSdpRouteAdapter());
		peerChannel.mLocalRender = localRender;
		peerChannel.mRemoteRender = null;
		peerChannel.mQueuedRemoteCandidates = new LinkedList<>();
		peerChannel.mQueuedLocalCandidates = Collections.synchronizedList(new LinkedList<IceCandidate>());
		peerChannel.mStatsEvent = null;
		peerChannel.isCaller = false;
		peerChannel.isSelf = true;
		client.bindChat(context, peerChannel, null, sharedContext);
	}

	public static RtcPeerChannel getSelf(){
		RtcChatClient client = RtcChatClient.instance();
		return client.getSelfChat();
	}

	public static void closeSelf(){
		RtcChatClient client = RtcChatClient.instance();
		client.closeSelfChat();
	}

	public PeerConnection.Observer getPcObserver(){
		return mPcObserver;
	}

	/**
	 * Cancels stats polling and disposes the connection; a second call finds mPeerConnection null
	 * and disposes nothing more.
	 */
	public void close(){
		mLogger.fine("<RtcPeerChannel> closing peer chat connection. this:" + this);

		// cancel stats timer
		mStatsTimer.cancel();

		if (mPeerConnection != null) {
			mPeerConnection.dispose();
			mPeerConnection = null;
		}
	}

	public void setPeerConnection(PeerConnection peerConnection){
		mPeerConnection = peerConnection;
	}

	public void setLocalMediaStream(MediaStream mediaStream){
		mLocalMediaStream = mediaStream;
	}

	public void setLocalVideoTrack(VideoTrack videoTrack){
		mLocalVideoTrack = videoTrack;
	}

	public void setLocalAudioTrack(AudioTrack audioTrack){
		mLocalAudioTrack = audioTrack;
	}

	/**
	 * Requires mPeerConnection to be set, since it is dereferenced without a check. If several
	 * senders carry video tracks, the last one wins; if none do, mLocalVideoSender keeps its old
	 * value.
	 */
	public void findVideoSender() {
		for (RtpSender sender : mPeerConnection.getSenders()) {
			if (sender.track() != null) {
				String trackType = sender.track().kind();
				if (trackType.equals(VIDEO_TRACK_TYPE)) {
					mLogger.fine("Found video sender.");
					mLocalVideoSender = sender;
				}
			}
		}
	}

	public VideoRenderer.Callbacks getLocalRender(){
		return mLocalRender;
	}

	public boolean isCaller(){
		return isCaller;
	}

	public boolean isSelf(){
		return isSelf;
	}

	/**
	 * Asynchronous: reports arrive later in onComplete and go to mStatsEvent, which is null for a
	 * self channel, so its reports are dropped.
	 */
	public void getStats(final ChatSession session){

		if (mPeerConnection == null || isError) {
			return;
		}

		boolean success = mPeerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(StatsReport[] reports) {
				if (mStatsEvent != null)
					mStatsEvent.onChatStatsReady(session, reports);
			}
		}, null);

		if (!success) {
			mLogger.severe("<RtcPeerChannel> getStats() returns false!");
		}
	}

	/**
	 * Polling only runs in debug builds: the task fires at once (delay 0), then every periodMs,
	 * and goes through mChatCreator.getStats rather than calling this channel directly. A
	 * non-positive periodMs makes schedule throw, which is caught and logged.
	 */
	public void enableStatsEvents(final ChatSession session, boolean enable, int periodMs) {
		if (RtcChatArguments.isDebugEnabled() && enable) {
			try {
				mStatsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mChatCreator.getStats(session);
					}
				}, 0, periodMs);
			} catch (Exception e) {
				mLogger.severe("<RtcPeerChannel> can not schedule statistics timer\n" + Log.getStackTraceString(e));
			}
		} else {
			mStatsTimer.cancel();
		}
	}

	public boolean hasLocalSdp(){
		if (mPeerConnection != null && mPeerConnection.getLocalDescription() != null) {
			return true;
		}
		return false;
	}

	public void enableAudio(boolean isEnable){
		if (mLocalAudioTrack != null && mLocalAudioTrack.enabled() != isEnable) {
			mLocalAudioTrack.setEnabled(isEnable);
		}
	}

	/**
	 * Unlike enableAudio, this toggles both the local and the remote video track.
	 */
	public void enableVideo(boolean isEnable){
		if (mLocalVideoTrack != null && mLocalVideoTrack.enabled() != isEnable) {
			mLocalVideoTrack.setEnabled(isEnable);
		}
		if (mRemoteVideoTrack != null && mRemoteVideoTrack.enabled() != isEnable) {
			mRemoteVideoTrack.setEnabled(isEnable);
		}
	}

	public void createOffer(MediaConstraints constraints) {
		if (mPeerConnection != null && !isError) {
			mLogger.fine("<RtcPeerChannel> peer connection create OFFER");
			// setSdpSuccess reads this flag to tell which description was just applied.
			isCaller = true;
			mPeerConnection.createOffer(mSdpObserver, constraints);
		}
	}

	public void createAnswer(MediaConstraints constraints) {
		if (mPeerConnection != null && !isError) {
			mLogger.fine("<RtcPeerChannel> peer connection create ANSWER");
			isCaller = false;
			mPeerConnection.createAnswer(mSdpObserver, constraints);
		}
	}

	/**
	 * Ignored without a connection or after an error; otherwise queued until drainCandidates runs,
	 * then applied directly.
	 */
	public void addRemoteIceCandidate(final IceCandidate candidate) {
		if (mPeerConnection != null && !isError) {
			if (mQueuedRemoteCandidates != null) {
				mQueuedRemoteCandidates.add(candidate);
			} else {
				mPeerConnection.addIceCandidate(candidate);
			}
		}
	}

	public Object getLocalCandidateLock(){
		return mLocalCandidateLock;
	}

	public List<IceCandidate> getLocalIceCandidate(){
		return mQueuedLocalCandidates;
	}

	/**
	 * Dropped when there is no connection or after an error.
	 */
	public void addLocalIceCandidate(final IceCandidate candidate) {
		synchronized (mLocalCandidateLock) {
			if (mPeerConnection != null && !isError && mQueuedLocalCandidates != null) {
				mQueuedLocalCandidates.add(candidate);
			}
		}
	}

	public int getLocalCandidateSize(){
		synchronized (mLocalCandidateLock) {
			return mQueuedLocalCandidates.size();
		}
	}

	public void setRemoteDescription(final SessionDescription sdp) {
		if (mPeerConnection != null && !isError) {
			mLogger.fine("<RtcPeerChannel> set remote SDP");
			mPeerConnection.setRemoteDescription(mSdpObserver, sdp);
		}
	}

	/**
	 * Applies buffered candidates in arrival order, then nulls the queue so later calls do
	 * nothing.
	 */
	private void drainCandidates() {
		if (mQueuedRemoteCandidates != null) {
			mLogger.fine("<RtcPeerChannel> add " + mQueuedRemoteCandidates.size() + " remote candidates");
			for (IceCandidate candidate : mQueuedRemoteCandidates) {
				mPeerConnection.addIceCandidate(candidate);
			}
			mQueuedRemoteCandidates = null;
		}
	}

	public void addStream(MediaStream stream){
		if (mPeerConnection != null && !isError) {

			mRemoteMediaStream = stream;
			// Remote video is attached only when there is exactly one video track and a remote
			// render exists; a stream with two video tracks gets none rendered. Its enabled state
			// follows the client's current video setting.
			if (mRemoteMediaStream.videoTracks.size() == 1 && mRemoteRender != null) {
				mRemoteVideoTrack = mRemoteMediaStream.videoTracks.get(0);
				mRemoteVideoTrack.setEnabled(mChatCreator.isVideoEnabled());
				mRemoteVideoTrack.addRenderer(new VideoRenderer(mRemoteRender));
			}

			if (mRemoteMediaStream.audioTracks.size() > 0) {
				mRemoteAudioTrack = mRemoteMediaStream.audioTracks.get(0);
			}
		}
	}

	/**
	 * Clears both remote tracks whatever stream is passed.
	 */
	public void removeStream(MediaStream mediaStream){
		mRemoteVideoTrack = null;
		mRemoteAudioTrack = null;
	}

	public void setLocalSdp(SessionDescription localSdp){
		mLocalSdp = localSdp;
	}

	public void setLocalDescription(final SessionDescription sdp) {
		if (mPeerConnection != null && !isError) {
			mLogger.fine("<RtcPeerChannel> set local SDP from " + sdp.type);
			mPeerConnection.setLocalDescription(mSdpObserver, sdp);
		}
	}

	/**
	 * Works out which description was just applied. Caller: the offer is set locally while there
	 * is no remote yet, so the local SDP is reported; the answer later arrives as remote, so
	 * candidates drain. Callee: the remote offer is set first with no local description, so it
	 * only logs; setting the local answer then reports it and drains. Either way, remote
	 * candidates are applied only after both descriptions exist.
	 */
	public void setSdpSuccess(ChatSession session){
		if (mPeerConnection != null && !isError) {
			if (isCaller) {
				if (mPeerConnection.getRemoteDescription() == null) {
					mLogger.fine("<RtcPeerChannel> Local SDP set successfully");
					mChatCreator.setLocalSdpSuccess(session, mLocalSdp);
				} else {
					mLogger.fine("<RtcPeerChannel> remote SDP set successfully");
					drainCandidates();
				}
			} else {
				if (mPeerConnection.getLocalDescription() != null) {
					mLogger.fine("<RtcPeerChannel> Local SDP set successfully");
					mChatCreator.setLocalSdpSuccess(session, mLocalSdp);
					drainCandidates();
				} else {
					mLogger.fine("<RtcPeerChannel> Remote SDP set successfully");
				}
			}
		}
	}

	/**
	 * Returns quietly until findVideoSender has found a sender. A null argument removes the limit
	 * on every encoding.
	 */
	void setVideoMaxBitrate(final Integer maxBitrateKbps) {
		if (mPeerConnection == null || mLocalVideoSender == null || isError) {
			return;
		}
		mLogger.fine("Requested max video bitrate: " + maxBitrateKbps);
		if (mLocalVideoSender == null) {
			// No local senders yet.
			mLogger.warning("Sender is not ready.");
			return;
		}

		RtpParameters parameters = mLocalVideoSender.getParameters();
		if (parameters.encodings.size() == 0) {
			mLogger.severe("RtpParameters are not ready.");
			return;
		}

		// Converts kbps to bps for each encoding, e.g. 500 kbps becomes 500 * 1000 = 500000 bps.
		for (RtpParameters.Encoding encoding : parameters.encodings) {
			// Null value means no limit.
			encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
		}
		if (!mLocalVideoSender.setParameters(parameters)) {
			mLogger.severe("RtpSender.setParameters failed.");
		}
		mLogger.fine("Configured max video bitrate to: " + maxBitrateKbps);
	}

	/**
	 * Only the first error is forwarded to the client; later ones are ignored because of the
	 * latch.
	 */
	public void handleChatError(ChatSession session, String message){
		if (isError)
			return;

		mChatCreator.handleChatError(session, message);
		isError = true;
	}

	public boolean isError(){
		return isError;
	}

	/**
	 * Forwards each SDP callback to the adapter with its session; creation and set failures also
	 * latch the channel's error state after notifying the adapter.
	 */
	private static class RtcSdpObserver implements SdpObserver {

		private ChatSession mSession;
		private SdpRouteAdapter mAdapter;

		public RtcSdpObserver(ChatSession session, SdpRouteAdapter adapter) {
			mSession = session;
			mAdapter = adapter;
		}

		@Override
		public void onCreateSuccess(final SessionDescription sdp) {
			RtcPeerChannel peerChannel = mSession.getPeerChannel();
			if (peerChannel.mLocalSdp != null) {
				peerChannel.handleChatError(mSession, "<RtcPeerChannel> Multiple SDP created.");
			}else{
				mAdapter.onCreateSuccess(mSession, sdp);
			}
		}

		@Override
		public void onSetSuccess() {
			mAdapter.onSetSuccess(mSession);
		}

		@Override
		public void onCreateFailure(final String error) {
			mAdapter.onCreateFailure(mSession, error);
			RtcPeerChannel peerChannel = mSession.getPeerChannel();
			peerChannel.handleChatError(mSession, "<RtcPeerChannel> Create SDP error: " + error);
		}

		@Override
		public void onSetFailure(final String error) {
			mAdapter.onSetFailure(mSession, error);
			RtcPeerChannel peerChannel = mSession.getPeerChannel();
			peerChannel.handleChatError(mSession, "<RtcPeerChannel> set SDP error: " + error);
		}
	}

	/**
	 * Forwards each connection event to the adapter with its session, or drops it when the session
	 * is null; onIceCandidatesRemoved passes no session.
	 */
	private static class RtcPcObserver implements PeerConnection.Observer {

		private ChatSession mSession;
		private PcRouteAdapter mAdapter;

		public RtcPcObserver(ChatSession session, PcRouteAdapter adapter){
			mSession = session;
			mAdapter = adapter;
		}

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			if (mSession == null)
				return;
			mAdapter.onIceCandidate(mSession, candidate);
		}

		@Override
		public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
			if (mSession == null)
				return;
			mAdapter.onIceCandidatesRemoved(candidates);
		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {
			if (mSession == null)
				return;
			mAdapter.onSignalingChange(mSession, newState);
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			if (mSession == null)
				return;
			mAdapter.onIceConnectionChange(mSession, newState);
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			if (mSession == null)
				return;
			mAdapter.onIceGatheringChange(mSession, newState);
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			if (mSession == null)
				return;
			mAdapter.onIceConnectionReceivingChange(mSession, receiving);
		}

		@Override
		public void onAddStream(MediaStream stream) {
			if (mSession == null)
				return;
			mAdapter.onAddStream(mSession, stream);
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			if (mSession == null)
				return;
			mAdapter.onRemoveStream(mSession, stream);
		}

		@Override
		public void onDataChannel(DataChannel dc) {
			if (mSession == null)
				return;
			mAdapter.onDataChannel(mSession, dc);
		}

		@Override
		public void onRenegotiationNeeded() {
			if (mSession == null)
				return;
			mAdapter.onRenegotiationNeeded(mSession);
		}
	}
}
