package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AvatarDrawable;
import unnamed.MainHandler;
import unnamed.Peer;
import unnamed.UserPrefs;

/**
 * The radar of the transfer screen: wave circles and a turning sweep around the host photo, and
 * the peers found placed around it as avatars. A tap on a peer connects to it, a tap on the peer
 * being connected cancels. state: 1 searching (sweep and waves), 2 waiting to be found (waves),
 * 3 transferring (still). mode: 1 scanning, 2 waiting for Wi-Fi (no sweep, taps ignored).
 */
public class RadarView extends FrameLayout implements Handler.Callback {
	public final PointF center = new PointF();
	public boolean headPositionChanged, finished, joining;
	/** Peers waiting for the worker to find them a place. */
	public final LinkedBlockingQueue<Peer> pendingPeers = new LinkedBlockingQueue<>();
	public final HashMap<String, View> peerViews = new HashMap<>();
	/**
	 * The worker writes positions while the main thread reads them; iterating the values must hold
	 * the map's lock, as place() does.
	 */
	public final Map<String, PointF> peerPositions = Collections.synchronizedMap(new HashMap<String, PointF>());
	/** Avatars by peer id. */
	public final HashMap<String, Drawable> cache = new HashMap<>();
	public final ArrayList<Circle> circles = new ArrayList<>();
	public MainHandler animHandler = MainHandler.create(this);
	public RelayoutWorker relayoutWorker = new RelayoutWorker();
	public OnDeviceClickListener listener;
	public ValueAnimator rotateAnimator, waveAnimator;
	public Animator connectAnimator, joinAnimator;
	private OnStateChangeListener stateListener;
	private final Rect hostPhotoRect = new Rect();
	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG), sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int avatarSize;
	private Peer connectingPeer;
	private int state = 1, mode = 1;
	private boolean scanning = true, paused;
	private float sweepAngle;

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		wavePaint.setStyle(Paint.Style.STROKE);
		wavePaint.setStrokeWidth(3);
		avatarSize = getResources().getDimensionPixelSize(R.dimen.tui_radar_avatar);
		// take() blocks, so setting stopped alone does not end a worker waiting on an empty queue;
		// it must also be interrupted.
		relayoutWorker.start();
		// Starts waves and sweep for the initial state 1, mode 1.
		updateAnimation();
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		stateListener = listener;
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		this.listener = listener;
	}

	public void setHostPhotoRect(Rect rect) {
		hostPhotoRect.set(rect);
	}

	public void setCenter(int x, int y) {
		center.set(x, y);
		// The sweep gradient is centred on center, so it is dropped here and rebuilt by onDraw.
		sweepPaint.setShader(null);
		invalidate();
	}

	public void setState(int state) {
		this.state = state;
		updateAnimation();
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateAnimation();
	}

	public void setScanning(boolean scanning) {
		this.scanning = scanning;
		updateAnimation();
	}

	public void setSearching(boolean searching) {
		if (searching) {
			resumeAnimation();
		} else {
			pauseAnimation();
		}
	}

	public void pauseAnimation() {
		paused = true;
		updateAnimation();
	}

	public void resumeAnimation() {
		paused = false;
		updateAnimation();
	}

	/** Starts or stops the waves and the sweep as the state, mode and pause call for. */
	private void updateAnimation() {
		boolean waves = !paused && state != 3;
		// Waves run unless paused or transferring; the sweep also needs scanning, state 1 and mode
		// 1.
		boolean sweep = waves && scanning && state == 1 && mode == 1;
		// Non-null means running, so an animator is only made or cancelled when its wanted state
		// changes; repeated calls never stack animators.
		if (waves != (waveAnimator != null)) {
			if (waves) {
				waveAnimator = ValueAnimator.ofInt(0, 1).setDuration(1000);
				waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
				waveAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationRepeat(Animator animation) {
						// One wave per repeat, i.e. per second; each lives 3 s, so about three are
						// on screen at once.
						addCircle();
					}
				});
				waveAnimator.start();
			} else {
				waveAnimator.cancel();
				waveAnimator = null;
			}
		}
		if (sweep != (rotateAnimator != null)) {
			if (sweep) {
				rotateAnimator = ValueAnimator.ofFloat(0, 360).setDuration(3000);
				rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
				rotateAnimator.setInterpolator(new LinearInterpolator());
				rotateAnimator.addUpdateListener(animation -> {
					sweepAngle = (float) animation.getAnimatedValue();
					invalidate();
				});
				rotateAnimator.start();
			} else {
				rotateAnimator.cancel();
				rotateAnimator = null;
			}
		}
		invalidate();
	}

	private void addCircle() {
		final Circle circle = new Circle();
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(3000);
		animator.addUpdateListener(animation -> {
			circle.fraction = animation.getAnimatedFraction();
			invalidate();
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				circles.remove(circle);
			}
		});
		circle.animator = animator;
		circles.add(circle);
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inner = hostPhotoRect.width() / 2f;
		float outer = Math.max(getWidth(), getHeight());
		for (Circle circle : circles) {
			// Alpha 160 at birth fading to 0; fraction 0.5 gives 80.
			wavePaint.setColor(Color.argb((int) (160 * (1 - circle.fraction)), 255, 255, 255));
			// Radius grows from the photo's edge to the view's longer side: with inner 60 and
			// outer 1000, fraction 0.5 gives 530.
			canvas.drawCircle(center.x, center.y, inner + (outer - inner) * circle.fraction, wavePaint);
		}
		if (rotateAnimator != null) {
			if (sweepPaint.getShader() == null) {
				// Transparent for the first 80% of the turn, then rising to 0x60 white at the
				// leading edge.
				sweepPaint.setShader(new SweepGradient(center.x, center.y, new int[]{0, 0, 0x60FFFFFF}, new float[]{0, 0.8f, 1}));
			}
			canvas.save();
			// Rotating the canvas turns the fixed gradient; sweepAngle runs 0 to 360 every 3 s.
			canvas.rotate(sweepAngle, center.x, center.y);
			canvas.drawCircle(center.x, center.y, outer, sweepPaint);
			canvas.restore();
		}
	}

	/** Puts the peer on the radar, or updates it there. The worker finds a new peer its place. */
	public void showPeer(Peer peer) {
		// A shown peer is refreshed in place. A placed peer not yet shown is left alone. Any other
		// is queued once, replacing an older entry for the same peer.
		View view = peerViews.get(peer.id);
		if (view != null) {
			view.setTag(peer);
			((TextView) view.findViewById(R.id.tvRowName)).setText(peer.name);
			peer.visible = true;
		} else if (!peerPositions.containsKey(peer.id)) {
			pendingPeers.removeIf(pending -> Peer.isSame(pending, peer));
			pendingPeers.add(peer);
		}
	}

	public void removePeer(Peer peer) {
		pendingPeers.removeIf(pending -> Peer.isSame(pending, peer));
		// Dropping the position frees its slot for place() and turns a message still queued for
		// this peer into a no-op in handleMessage.
		peerPositions.remove(peer.id);
		peer.visible = false;
		View view = peerViews.remove(peer.id);
		if (view != null) {
			removeView(view);
			// Fires only when the last shown view goes; removing a peer still pending never does.
			// stateListener must be set.
			if (peerViews.isEmpty()) {
				stateListener.onAllDeviceLost();
			}
		}
	}

	/** Peers shown. */
	public boolean hasDevices() {
		return !peerViews.isEmpty();
	}

	/** Peers shown or about to be. */
	public boolean hasPeers() {
		return hasDevices() || !pendingPeers.isEmpty();
	}

	/** Adds the view of a peer the worker placed (message 1). */
	@Override
	public boolean handleMessage(Message msg) {
		Peer peer = (Peer) msg.obj;
		PointF point = peerPositions.get(peer.id);
		// The peer was removed meanwhile (no position) or is already shown: drop the message.
		if (point == null || peerViews.containsKey(peer.id)) {
			return true;
		}
		View view = inflate(getContext(), R.layout.item_radar_peer, null);
		Drawable avatar = cache.get(peer.id);
		// This class never removes from the cache, so a returning peer keeps its first avatar even
		// if its avatar index changed.
		if (avatar == null) {
			avatar = new AvatarDrawable(getContext(), UserPrefs.resolveAvatar(peer.avatarIndex), peer.name);
			cache.put(peer.id, avatar);
		}
		((ImageView) view.findViewById(R.id.ivRowAvatar)).setImageDrawable(avatar);
		((TextView) view.findViewById(R.id.tvRowName)).setText(peer.name);
		view.setTag(peer);
		view.setOnClickListener(v -> onPeerClick((Peer) v.getTag()));
		// Two avatars wide so the name fits; the margins centre the view on point horizontally,
		// with point half an avatar below its top.
		LayoutParams params = new LayoutParams(avatarSize * 2, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) point.x - avatarSize;
		params.topMargin = (int) point.y - avatarSize / 2;
		addView(view, params);
		peerViews.put(peer.id, view);
		peer.visible = true;
		view.setScaleX(0f);
		view.setScaleY(0f);
		view.animate().scaleX(1f).scaleY(1f).setDuration(300);
		// Fires for the first peer ever shown; nothing in this class resets the flag, not even
		// restart.
		if (!headPositionChanged) {
			headPositionChanged = true;
			stateListener.onChangeHeadPosition();
		}
		stateListener.onAddDevice(peer);
		return true;
	}

	private void onPeerClick(Peer peer) {
		// Taps are ignored while joining, after finishing and while waiting for Wi-Fi.
		if (joining || finished || mode == 2) {
			return;
		}
		if (Peer.isSame(peer, connectingPeer)) {
			cancelConnect();
		} else {
			listener.onClickDevice(peer);
		}
	}

	/**
	 * The free place nearest the host photo, on rings around it, where a peer (avatar and name)
	 * stays inside the view and below the photo and the line of its name; null when none is left.
	 */
	PointF place() {
		// Rings 1.5 avatars apart, the first one step beyond the photo's edge; 4 rings of 8 slots
		// give at most 32 places.
		float step = avatarSize * 1.5f;
		Rect item = new Rect();
		for (int ring = 0; ring < 4; ring++) {
			float radius = hostPhotoRect.width() / 2f + step * (ring + 1);
			for (int slot = 0; slot < 8; slot++) {
				// Slots 45° apart, odd rings turned half a slot (22.5°). Angle 0 points right and
				// grows clockwise on screen, as y runs down.
				double angle = Math.PI * (slot + (ring % 2) / 2.0) / 4;
				float x = hostPhotoRect.exactCenterX() + (float) (radius * Math.cos(angle));
				float y = hostPhotoRect.exactCenterY() + (float) (radius * Math.sin(angle));
				// The same box the view gets in handleMessage: two avatars wide, from half an
				// avatar above point to one step below it.
				item.set((int) x - avatarSize, (int) y - avatarSize / 2, (int) x + avatarSize, (int) (y + step));
				// Only slots wholly inside the view and starting at least half an avatar below the
				// photo's bottom count.
				if (item.left < 0 || item.right > getWidth() || item.top < hostPhotoRect.bottom + avatarSize / 2
						|| item.bottom > getHeight()) {
					continue;
				}
				boolean free = true;
				// removePeer can remove positions from the main thread while this runs, so the
				// iteration holds the map's lock.
				synchronized (peerPositions) {
					for (PointF taken : peerPositions.values()) {
						// Free only if farther than one step from every placed peer.
						free &= Math.hypot(taken.x - x, taken.y - y) > step;
					}
				}
				if (free) {
					return new PointF(x, y);
				}
			}
		}
		// With no place the worker drops the peer; it stays off the radar until showPeer queues it
		// again.
		return null;
	}

	public void setConnectingSender(Peer peer) {
		// Clears the previous peer's pulse and dimming first, so only one peer pulses.
		clearConnectingSender();
		connectingPeer = peer;
		View view = peerViews.get(peer.id);
		for (View other : peerViews.values()) {
			other.setAlpha(other == view ? 1f : 0.4f);
		}
		// A peer with no view still becomes the connecting one, just without a pulse.
		if (view != null) {
			ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view,
					PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f));
			pulse.setDuration(500);
			pulse.setRepeatCount(ValueAnimator.INFINITE);
			pulse.setRepeatMode(ValueAnimator.REVERSE);
			pulse.start();
			connectAnimator = pulse;
		}
		stateListener.onReadyConnect(peer);
	}

	/** Stops the connecting peer's pulse. */
	public void stopConnecting() {
		if (connectAnimator != null) {
			connectAnimator.cancel();
			connectAnimator = null;
		}
		// cancel leaves a view at whatever scale the pulse had reached, so scales are reset.
		for (View view : peerViews.values()) {
			view.setScaleX(1f);
			view.setScaleY(1f);
		}
	}

	public void clearConnectingSender() {
		stopConnecting();
		connectingPeer = null;
		for (View view : peerViews.values()) {
			view.setAlpha(1f);
		}
	}

	/** Gives up connecting to the peer being connected. */
	public void cancelConnect() {
		Peer peer = connectingPeer;
		if (peer != null) {
			// Only notifies; connectingPeer stays set until clearConnectingSender.
			stateListener.onCancelConnect(peer);
			listener.onClickCancelConnect(peer);
		}
	}

	/** Puts the peers back in place and runs the radar again. */
	public void restart() {
		finished = false;
		for (View view : peerViews.values()) {
			// Undoes focus(): translation and alpha back, in 300 ms as on the way in.
			view.animate().translationX(0f).translationY(0f).alpha(1f).setDuration(300);
		}
		resumeAnimation();
		stateListener.onResetLikeDevice();
	}

	/** Draws the peers together into point, fading them out. */
	public void focus(PointF point) {
		for (View view : peerViews.values()) {
			// Moves each view's horizontal centre, at half an avatar below its top, onto point.
			view.animate().translationX(point.x - view.getLeft() - view.getWidth() / 2f)
					.translationY(point.y - view.getTop() - avatarSize / 2f).alpha(0f).setDuration(300);
		}
	}

	public interface OnStateChangeListener {
		void onReadyConnect(Peer peer);

		void onAllDeviceLost();

		void onAddDevice(Peer peer);

		void onCancelConnect(Peer peer);

		void onStartLikeDevice();

		void onResetLikeDevice();

		void onChangeHeadPosition();
	}

	public interface OnDeviceClickListener {
		void onClickDevice(Peer peer);

		void onClickCancelConnect(Peer peer);
	}

	/** A wave: its own animator grows it from the host photo outwards while it fades. */
	public static final class Circle {
		public Animator animator;
		float fraction;
	}

	/** Takes the pending peers one by one, finds each a place and hands it to the main thread. */
	public final class RelayoutWorker extends Thread {
		public volatile boolean stopped;

		RelayoutWorker() {
			super("radar-relayout");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!stopped) {
				try {
					Peer peer = pendingPeers.take();
					// Before the photo rect is set, place() has nothing to measure from; the peer
					// goes to the tail, so others pending go first, and the worker waits 100 ms.
					if (hostPhotoRect.isEmpty()) {
						// not laid out yet: try again shortly
						pendingPeers.put(peer);
						Thread.sleep(100);
						continue;
					}
					PointF point = place();
					// If the peer got a position meanwhile, that one is kept and nothing is sent.
					if (point != null && peerPositions.putIfAbsent(peer.id, point) == null) {
						// Message 1 carries the peer to handleMessage.
						animHandler.obtainMessage(1, peer).sendToTarget();
					}
				} catch (InterruptedException e) {
					// woken to stop: the loop checks stopped
				}
			}
		}
	}

	/**
	 * Runs on the main thread when a peer joins: draws the peer being connected onto the host photo,
	 * then runs onJoined; at once when an earlier join animation was cut short or it is not shown.
	 */
	public static final class JoinRunnable implements Runnable {
		private final RadarView radar;
		private final boolean animationEnded;
		private final Runnable onJoined;

		public JoinRunnable(RadarView radar, boolean animationEnded, Runnable onJoined) {
			this.radar = radar;
			this.animationEnded = animationEnded;
			this.onJoined = onJoined;
		}

		@Override
		public void run() {
			// No view when no peer is being connected, or its view was never placed or already
			// removed.
			View view = radar.connectingPeer == null ? null : radar.peerViews.get(radar.connectingPeer.id);
			if (animationEnded || view == null) {
				// joining is cleared on every path before onJoined runs.
				radar.joining = false;
				onJoined.run();
				return;
			}
			radar.stateListener.onStartLikeDevice();
			// Moves the view's point half an avatar below its top, at its horizontal centre, onto
			// the photo's centre.
			radar.joinAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
					PropertyValuesHolder.ofFloat(View.TRANSLATION_X, radar.hostPhotoRect.exactCenterX() - view.getLeft() - view.getWidth() / 2f),
					PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, radar.hostPhotoRect.exactCenterY() - view.getTop() - radar.avatarSize / 2f));
			radar.joinAnimator.setDuration(400);
			radar.joinAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Also runs after a cancel, since a cancelled animator still reports its end,
					// so joining never stays set.
					radar.joining = false;
					onJoined.run();
				}
			});
			radar.joinAnimator.start();
		}
	}
}
