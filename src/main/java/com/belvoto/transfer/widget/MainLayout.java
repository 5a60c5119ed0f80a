/*
 * Runs the send or receive screen of a transfer: a centre photo with a radar around it, a status
 * line with the host name, a connection info panel and a transfer list that slides in when a
 * transfer starts. The handler calls back into handleMessage, where message 2 is a 15 s
 * no-receiver timeout, message 3 counts ticks from the timer while scanning, and message 1 sets
 * radar state 2. The fields mode, transferState, noReceiverFound, retryPending and retryEnabled
 * decide when that timeout is armed and what a click on the retry icon or host name does.
 * playHotspotAnimation starts a chain of animation listeners: flip out, flip back to the success
 * icon, fade out, then the access-point panel (Oreo or later) or the user's photo. Each animation
 * listener returns early once the context is gone or its activity is finishing.
 */
package com.belvoto.transfer.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.explorer.file.manager.exfileexplorer.R;
import com.filemanager.common.view.widget.ShadowLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import unnamed.AvatarDrawable;
import unnamed.AvatarTransform;
import unnamed.CacheStrategy;
import unnamed.ImageLoader;
import unnamed.ImageTransformation;
import unnamed.LoadingDrawable;
import unnamed.MainHandler;
import unnamed.OsVersion;
import unnamed.Peer;
import unnamed.ScanCallback;
import unnamed.Rotate3dAnimation;
import unnamed.HotspotStateEvent;
import unnamed.UserPrefs;
import unnamed.AccountHelper;

public class MainLayout extends RelativeLayout implements Handler.Callback, View.OnClickListener,
		RadarView.OnStateChangeListener {
	/**
	 * 1 before a transfer and 2 once startTransfer has run; the timeout is only armed and acted on
	 * while this is 1.
	 */
	private int transferState = 1;
	/**
	 * Messages are delivered to handleMessage; the handler is released in onDetachedFromWindow.
	 */
	public MainHandler handler = MainHandler.create(this);

	/**
	 * Gates the timeout: message 2 does nothing while this is false.
	 */
	private boolean retryEnabled = true;

	/**
	 * When false, setScanning ignores requests to start scanning but still honours requests to
	 * stop.
	 */
	public boolean sendDataAndTimeEnabled = true;

	private String hostName;

	/**
	 * Increased by one for each message 3 that handleMessage receives.
	 */
	private int sendDataTime;

	/**
	 * 2 builds the receive screen; any other value builds the send screen, and only 1 arms the
	 * timeout and shows the connection info panel.
	 */
	private int mode = 1;
	private View retryView;
	/**
	 * Set by showConnectionError; the next click clears it and posts HotspotStateEvent(1) instead
	 * of retrying the scan.
	 */
	private boolean connectionError;
	public ImageView centerImage;
	public TextView hostNameView;

	private View titleBar, transferList;

	/**
	 * Set when the no-receiver state is shown or a pending timeout is cancelled; this class never
	 * clears it, and onClick retries only while it is set.
	 */
	private boolean noReceiverFound = false;
	View centerPhotoView;

	//创建ap成功的布局
	private View createApSuccessLayout;

	/**
	 * Its shadow is switched off while the retry icon replaces the photo and back on when the
	 * photo returns.
	 */
	private ShadowLayout centerPhotoLayout;

	// 保存标题栏的bottom以快速判断transfer list的起画位置
	private int titleBarBottom;

	/**
	 * Whether a message 3 has been handled since scanning last started; a stop with none handled
	 * sends one.
	 */
	private boolean sendDataSignaled;
	/**
	 * The repeating task for the current scan; cancelled and dropped on every change of the
	 * scanning flag.
	 */
	private SendDataTimerTask sendDataTask;

	public RadarView radarView;

	public View connectionInfoLayout;
	TextView connectionInfoText;
	TextView connectionInfoSubText;

	private ImageView qrScanImage;

	//创建ap成功的布局中显示热点名称的布局
	private TextView hostNameText;
	/**
	 * One-shot guard for checkNoReceiverTimeout; set by the send-mode constructor and by each
	 * setRadarActive call.
	 */
	private boolean retryPending;

	/**
	 * Runs SendDataTimerTask on its own thread; null after detach, so setScanning then schedules
	 * nothing.
	 */
	public Timer timer;

	public boolean clickEnabled;

	/**
	 * Compared in setScanning, so repeating the same value does not restart the timer task.
	 */
	public boolean scanning;

	public Context context;

	/**
	 * onClick does nothing while this is null; retryScan calls it directly, so it must be set
	 * first.
	 */
	public OnRetryListener listener;

	public View hintView, qrCodeLayout;
	public TextView statusText;
	/** Set when the hotspot is ready to join; LoadingCallback takes it. */
	public boolean hotspotReady;

	/**
	 * Second half of the hotspot flip. playHotspotAnimation turns the image from 360 to 270 degrees
	 * edge-on, then this swaps in the success icon and turns it from 90 back to 0, so the change
	 * of image is never seen.
	 */
	private Animation.AnimationListener successAnimationListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			// The view can outlive its activity, so the end of the animation is ignored once the
			// context is gone or finishing.
			if (MainLayout.this.getContext() == null) {
				return;
			}
			if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
				return;
			}
			// The pivot is taken when the animation ends so it matches the image's size at that
			// moment.
			int centerX = MainLayout.this.centerImage.getWidth() / 2;
			int centerY = MainLayout.this.centerImage.getHeight() / 2;
			MainLayout.this.centerImage.setImageResource(R.drawable.ic_transfer_success);

			Rotate3dAnimation flipBackAnimation = new Rotate3dAnimation(90, 0, centerX, centerY, 0, true);
			flipBackAnimation.setDuration(200);
			flipBackAnimation.setFillAfter(true);
			flipBackAnimation.setInterpolator(new DecelerateInterpolator());
			// The flip-back ends in delayedFadeOutListener, which scales the success icon out.
			flipBackAnimation.setAnimationListener(MainLayout.this.delayedFadeOutListener);
			MainLayout.this.centerImage.startAnimation(flipBackAnimation);
		}
	};
	/**
	 * Waits 500 ms after the flip-back so the success icon stays in view, then scales it out with
	 * photoSwapListener attached.
	 */
	private Animation.AnimationListener delayedFadeOutListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			if (MainLayout.this.getContext() == null) {
				return;
			}
			if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
				return;
			}
			// onSuccess on the UI thread executor runs the view work on the main thread; the
			// guards repeat because the activity may finish during the delay.
			Task.delay(500).onSuccess(new Continuation() {
				public final Object then(Task task) throws Exception {
					if (MainLayout.this.getContext() == null) {
						return null;
					}
					if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
						return null;
					}
					Animation swapAnimation = AnimationUtils.loadAnimation(MainLayout.this.getContext(), R.anim.scale_out);
					swapAnimation.setAnimationListener(MainLayout.this.photoSwapListener);
					swapAnimation.setDuration(300);
					// setFillAfter keeps the scaled-out state, so the icon stays hidden until
					// photoSwapListener replaces it.
					swapAnimation.setFillAfter(true);
					MainLayout.this.centerImage.startAnimation(swapAnimation);
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	};

	/**
	 * On Oreo or later shows the access-point panel with the host name and scales it in, ending in
	 * connectionInfoListener; on older versions puts the user's photo back at the smaller size and
	 * scales it in, ending in hostNameListener.
	 */
	private Animation.AnimationListener photoSwapListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			if (MainLayout.this.getContext() == null) {
				return;
			}
			if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
				return;
			}
			// This branch returns, so the photo restore below only runs before Oreo.
			if (OsVersion.isOreoOrLater()) {
				MainLayout.this.centerPhotoLayout.setVisibility(View.GONE);
				MainLayout.this.createApSuccessLayout.setVisibility(View.VISIBLE);
				MainLayout.this.hostNameView.setVisibility(View.GONE);
                //进行创建ap成功布局的相关逻辑判断
                MainLayout.this.createApSuccessLayout.setVisibility(View.VISIBLE);
				Animation connInfoAnimation = AnimationUtils.loadAnimation(MainLayout.this.getContext(), R.anim.scale_in);
				connInfoAnimation.setDuration(300);
				connInfoAnimation.setFillAfter(true);
				connInfoAnimation.setAnimationListener(MainLayout.this.connectionInfoListener);
				MainLayout.this.hostNameText.setText(MainLayout.this.hostName);
				MainLayout.this.createApSuccessLayout.startAnimation(connInfoAnimation);
                return;
			}
			// The dimension is converted to pixels and the cast drops the fraction, so the width
			// and height set below are whole pixels.
			int finalSize = (int) MainLayout.this.getResources().getDimension(R.dimen.scan_other_like_photo_size);
			MainLayout.this.centerImage.setBackgroundResource(R.drawable.bg_transfer_other_photo);
			// Same photo-or-avatar choice as the constructor; a failed load goes to scanCallback,
			// which falls back to the avatar.
			String photoUrl = UserPrefs.getPhotoUrl(MainLayout.this.getContext());
			if (!TextUtils.isEmpty(photoUrl)) {
				ImageLoader.with(MainLayout.this.getContext()).load(photoUrl).diskCacheStrategy(CacheStrategy.SOURCE).dontAnimate().listener(MainLayout.this.scanCallback).transform(new ImageTransformation[]{new AvatarTransform(MainLayout.this.getContext())}).into(MainLayout.this.centerImage);
			} else {
				MainLayout.this.centerImage.setImageDrawable(new AvatarDrawable(MainLayout.this.getContext(), UserPrefs.getAvatarIndex(MainLayout.this.context), UserPrefs.getUserName(MainLayout.this.context)));
			}
			ViewGroup.LayoutParams params = MainLayout.this.centerImage.getLayoutParams();
			params.height = finalSize;
			params.width = finalSize;
			// Hidden while the photo scales in; hostNameListener sets the text and shows it.
			MainLayout.this.hostNameView.setVisibility(View.INVISIBLE);
			MainLayout.this.centerImage.setLayoutParams(params);
			Animation smallerAnimation = AnimationUtils.loadAnimation(MainLayout.this.getContext(), R.anim.scale_in);
			smallerAnimation.setDuration(300);
			smallerAnimation.setFillAfter(true);
			smallerAnimation.setAnimationListener(MainLayout.this.hostNameListener);
			MainLayout.this.centerImage.startAnimation(smallerAnimation);
		}
	};
	/**
	 * When the photo fails to load, clears the stored photo URL so later loads go straight to the
	 * avatar, then shows the avatar.
	 */
	public ScanCallback scanCallback = new ScanCallback() {
		@Override
		public final boolean onLoadFailed() {
			// The view change is posted to the UI thread executor so it runs on the main thread.
			Task.call(new Callable<Void>() {
				public final Void call() throws Exception {
					UserPrefs.setPhotoUrl(MainLayout.this.getContext(), null);
					MainLayout.this.centerImage.setImageDrawable(new AvatarDrawable(MainLayout.this.getContext(), UserPrefs.getAvatarIndex(MainLayout.this.context), UserPrefs.getUserName(MainLayout.this.context)));
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
			return false;
		}
	};

	/**
	 * End of the Oreo path: shows the connection info panel with the receiver sub-title and
	 * removes the radar.
	 */
	private Animation.AnimationListener connectionInfoListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			if (MainLayout.this.getContext() == null) {
				return;
			}
			if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
				return;
			}
			// INVISIBLE rather than GONE, so the title keeps its space and the sub-title does not
			// move.
			MainLayout.this.connectionInfoText.setVisibility(View.INVISIBLE);
			MainLayout.this.connectionInfoLayout.setVisibility(View.VISIBLE);
			MainLayout.this.connectionInfoSubText.setText(MainLayout.this.getResources().getString(R.string.transfer_receiver_state_sub_title, MainLayout.this.getResources().getString(cn.tranpus.R.string.app_name_fm)));
			MainLayout.this.radarView.setVisibility(View.GONE);
		}
	};
	/**
	 * End of the older path: shows the host name, the connection info panel and the radar in state
	 * 2.
	 */
	private Animation.AnimationListener hostNameListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			if (MainLayout.this.getContext() == null) {
				return;
			}
			if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
				return;
			}
			MainLayout.this.hostNameView.setText(MainLayout.this.hostName);
			MainLayout.this.hostNameView.setVisibility(View.VISIBLE);
			MainLayout.this.connectionInfoText.setVisibility(View.INVISIBLE);
			MainLayout.this.connectionInfoLayout.setVisibility(View.VISIBLE);
			MainLayout.this.connectionInfoSubText.setText(MainLayout.this.getResources().getString(R.string.transfer_receiver_state_sub_title, MainLayout.this.getResources().getString(cn.tranpus.R.string.app_name_fm)));
			MainLayout.this.radarView.setVisibility(View.VISIBLE);
			MainLayout.this.radarView.setState(2);
		}
	};

	/**
	 * Inflates the layout, binds the views, loads the centre photo and applies the mode; sizes
	 * that need a finished layout wait for the first global layout pass.
	 */
	private MainLayout(Context context, AttributeSet attr, int mode, byte extra) {
		super(context, attr, 0);
		this.mode = mode;
		this.context = context;
		// The layout is inflated into this view, so the findViewById calls below search its
		// children.
		inflate(context, R.layout.layout_main, this);
		setFitsSystemWindows(true);
		setBackgroundResource(cn.tranpus.R.drawable.bg_page_gradient_background);

		titleBar = findViewById(R.id.rl_title_bar);
		centerImage = findViewById(R.id.ivCenterPhoto);
		retryView = findViewById(R.id.ivRetry);
		retryView.setOnClickListener(this);

		TextView title = findViewById(cn.tranpus.R.id.tvTitle);
		hostNameView = findViewById(R.id.tvHostName);
		hostNameView.setOnClickListener(this);
		centerPhotoLayout = findViewById(R.id.vCenterPhotoLayout);
		transferList = findViewById(R.id.lvTrans);
		centerPhotoView = findViewById(R.id.vCenterPhoto);
		createApSuccessLayout = findViewById(R.id.sl_create_ap_success_layout);

		radarView = findViewById(R.id.vRadarView);
		radarView.setOnStateChangeListener(this);

		// A non-empty stored photo URL is loaded through ImageLoader with AvatarTransform;
		// otherwise an AvatarDrawable is built from the stored avatar index and user name.
		String photoUrl = UserPrefs.getPhotoUrl(getContext());
		if (!TextUtils.isEmpty(photoUrl)) {
			ImageLoader.with(getContext()).load(photoUrl).diskCacheStrategy(CacheStrategy.SOURCE).dontAnimate().transform(new ImageTransformation[]{new AvatarTransform(getContext())}).listener(scanCallback).into(centerImage);
		} else {
			centerImage.setImageDrawable(new AvatarDrawable(getContext(), UserPrefs.getAvatarIndex(context), UserPrefs.getUserName(context)));
		}

		// With force true the name is always written in quotes, for example Phone becomes "Phone".
		updateHostName(UserPrefs.getUserName(context), true);

		connectionInfoLayout = findViewById(R.id.vConnectionInfo);
		connectionInfoText = findViewById(R.id.tvConnectionInfo);
		connectionInfoSubText = findViewById(R.id.tvConnectionInfoSub);

		qrScanImage = findViewById(R.id.rl_qr_scan);

		//创建ap成功的布局中显示热点名称的布局
		hostNameText = findViewById(R.id.tv_hostname);
		hintView = findViewById(R.id.tvHint);
		statusText = findViewById(R.id.tvStatus);
		qrCodeLayout = findViewById(R.id.vQrCode);

		// In receive mode the connection info panel is hidden; in send mode retryPending is set so
		// the first no-receiver state re-arms the timeout.
		if (2 == mode) {
			title.setText(getResources().getString(R.string.receive));
			connectionInfoLayout.setVisibility(View.GONE);
			centerPhotoLayout.setShowShadow(false);
		} else {
			retryPending = true;
			centerPhotoLayout.setShowShadow(true);
			title.setText(getResources().getString(com.file.deal.R.string.send));
			centerImage.setBackgroundResource(R.drawable.bg_transfer_other_photo);
		}
		transferState = 1;

		// Sizes are zero before layout, so this work waits for the first pass and then removes its
		// listener so it runs only once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				MainLayout.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The panel is pushed down by a third of the height plus a dimension: a 1800 px
				// layout and a 300 px dimension give 600 + 300 = 900 px.
				MainLayout.this.connectionInfoLayout.setTranslationY(MainLayout.this.getHeight() / 3 + MainLayout.this.getResources().getDimension(R.dimen.self_share_dialog_height));
				if (1 == MainLayout.this.mode) {
					MainLayout.this.connectionInfoLayout.setVisibility(View.VISIBLE);
				}

				// getLeft and the other getters are relative to the photo's parent, so the radar
				// gets the photo's bounds in that parent's coordinates.
				MainLayout.this.radarView.setHostPhotoRect(new Rect(MainLayout.this.centerPhotoView.getLeft(), MainLayout.this.centerPhotoView.getTop(), MainLayout.this.centerPhotoView.getRight(), MainLayout.this.centerPhotoView.getBottom()));

				Rect hostPhotoBound = new Rect();
				Rect layoutBound = new Rect();
				MainLayout.this.centerPhotoLayout.getGlobalVisibleRect(hostPhotoBound);
				MainLayout.this.getGlobalVisibleRect(layoutBound);

				int statusH = 0;

				// subtract the system status bar height when required
				if (AccountHelper.needsStatusBarOffset()) {
					Context viewContext = MainLayout.this.getContext();
					int identifier = viewContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
					statusH = identifier > 0 ? viewContext.getResources().getDimensionPixelSize(identifier) : 0;
				}
				// Converts the photo centre from screen to layout coordinates: a global centre of
				// 700, a layout top of 100 and no status bar offset give y = 600.
				MainLayout.this.radarView.setCenter(hostPhotoBound.centerX(), (hostPhotoBound.centerY() - layoutBound.top) - statusH);

				MainLayout.this.titleBarBottom = MainLayout.this.titleBar.getBottom();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) MainLayout.this.transferList.getLayoutParams();
				// The list fills the space below the title bar: a height of 1800 and a title bar
				// bottom of 200 give 1600.
				lp.height = MainLayout.this.getHeight() - MainLayout.this.titleBarBottom;
				MainLayout.this.transferList.setLayoutParams(lp);

				// Send mode arms the first 15 s no-receiver timeout here, once the radar's centre
				// is known.
				if (1 == MainLayout.this.mode) {
					MainLayout.this.handler.removeMessages(2);
					MainLayout.this.handler.sendEmptyMessageDelayed(2, 15000);
				}
			}
		});
		// Created last and cancelled in onDetachedFromWindow; setScanning schedules on it.
		timer = new Timer();
	}

	public MainLayout(Context context, int mode) {
		this(context, null, mode);
	}

	public MainLayout(Context context, AttributeSet attr, int mode) {
		this(context, attr, mode, (byte) 0);
	}

	/**
	 * Cancels any running center animation and the timer, and releases the handler, so no delayed
	 * message or listener touches views after detach.
	 */
	protected void onDetachedFromWindow() {
		if (centerImage != null) {
			Animation animation = centerImage.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
		}
		if (handler != null) {
			handler.release();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The number of send-data ticks handled so far.
	 */
	public int getSendDataTime() {
		return sendDataTime;
	}

	/**
	 * Does nothing once the transfer state is 2; otherwise tints the title bar, hides the info
	 * panel and animates the transfer list in.
	 */
	public final void startTransfer() {
		if (transferState == 2) {
			return;
		}
		titleBar.setBackgroundColor(getResources().getColor(cn.tranpus.R.color.primary_color));
		// Called while the state is still 1, so it leaves the no-receiver state and cancels the
		// timeout before the state changes to 2.
		setRadarActive(false);
		connectionInfoLayout.setVisibility(View.GONE);
		transferState = 2;
		radarView.setState(3);
		float radarTranslationY = radarView.getTranslationY();
		// The distance from the radar's bottom up to the title bar: a title bar bottom of 200, a
		// radar bottom of 900 and no translation give -700.
		float transferListOffset = titleBarBottom - radarView.getBottom() - radarTranslationY;
		transferList.setVisibility(View.VISIBLE);
		// Runs from 0 to 1 over 200 ms after a 150 ms delay; the update listener receives the
		// starting translation and the offset.
		ValueAnimator listAnimator = ValueAnimator.ofInt(new int[]{0, 1}).setDuration(200);
		listAnimator.addUpdateListener(new MyTransferTransListener(this, radarTranslationY, transferListOffset));
		listAnimator.addListener(new TransferListAnimatorListener(this));
		listAnimator.setStartDelay(150);
		listAnimator.start();
	}

	/**
	 * Enabling while the state is 1 re-arms the 15 s timeout; disabling cancels it and leaves the
	 * no-receiver state.
	 */
	public void setRetryButtonEnabled(boolean enabled) {
		if (enabled == retryEnabled) {
			return;
		}
		retryEnabled = enabled;
		if (retryEnabled) {
			if (transferState == 1) {
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 15000);
				return;
			}
			return;
		}
		handler.removeMessages(2);
		setNoReceiverState(false);
	}

	/**
	 * Stops the loading drawable, swaps the photo for the retry icon and sets connectionError so
	 * the next click posts a hotspot event.
	 */
	public final void showConnectionError() {
		connectionError = true;
		stopDrawableAnimation();
		centerImage.setVisibility(View.GONE);
		retryView.setVisibility(View.VISIBLE);
		hostNameView.setVisibility(View.VISIBLE);
		hostNameView.setText(androidx.appcompat.R.style.Base_V28_Theme_AppCompat_Light);
	}

	/**
	 * true swaps the photo for the retry icon and marks that no receiver was found; false resumes
	 * the radar and puts the photo and the quoted host name back.
	 */
	public final void setNoReceiverState(boolean noReceiver) {
		retryView.setVisibility(noReceiver ? View.VISIBLE : View.GONE);
		if (noReceiver) {
			noReceiverFound = true;
			centerImage.setVisibility(View.GONE);
			centerPhotoLayout.setShowShadow(false);
			centerPhotoView.setVisibility(View.VISIBLE);
			// The radar's flag makes onChangeHeadPosition run only the first time.
			if (!radarView.headPositionChanged) {
				radarView.headPositionChanged = true;
				onChangeHeadPosition();
			}
			// With retryPending set, checkNoReceiverTimeout clears it and calls back into this
			// method, and that nested call returns at once, so the recursion stops after one
			// level.
			checkNoReceiverTimeout();
			hostNameView.setText(R.string.no_receiver_found_click_retry);
			if (1 == mode) {
				connectionInfoLayout.setVisibility(View.GONE);
				radarView.setSearching(false);
				return;
			}
			return;
		}
		radarView.resumeAnimation();
		centerPhotoLayout.setShowShadow(true);
		centerImage.setVisibility(View.VISIBLE);
		hostNameView.setText("\"" + hostName + "\"");
	}

	/**
	 * Acts once per retryPending: re-applies the no-receiver state and arms another 15 s timeout.
	 */
	public final void checkNoReceiverTimeout() {
		if (!noReceiverFound) {
			return;
		}
		if (!retryPending) {
			return;
		}
		retryPending = false;
		setNoReceiverState(true);
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 15000);
	}

	/**
	 * Sets retryPending so the next no-receiver state re-arms the timeout; a pending timeout is
	 * cancelled and counted as no receiver found, so a click can still retry.
	 */
	public final void setRadarActive(boolean active) {
		retryPending = true;
		if (active) {
			this.radarView.pauseAnimation();
		} else if (this.transferState == 1) {
			setNoReceiverState(false);
		}
		if (handler.hasMessages(2)) {
			noReceiverFound = true;
			handler.removeMessages(2);
		}
	}

	public void setOnClickHostPhotoListener(OnRetryListener listener) {
		this.listener = listener;
	}

	public void setSendDataAndTimeEnabled(boolean enabled) {
		if (sendDataAndTimeEnabled == enabled) {
			return;
		}
		sendDataAndTimeEnabled = enabled;
	}

	/**
	 * synchronized, so the flag and the task are changed by one caller at a time.
	 */
	public final synchronized void setScanning(boolean scanning) {
		// A start is ignored while sendDataAndTimeEnabled is false; a stop always goes through.
		if (sendDataAndTimeEnabled || !scanning) {
			if (this.scanning != scanning) {
				this.scanning = scanning;
				if (sendDataTask != null) {
					sendDataTask.cancel();
					sendDataTask = null;
				}
				if (scanning) {
					sendDataSignaled = false;
					if (timer != null) {
						sendDataTask = new SendDataTimerTask();
						// First tick after 100 ms, then every 100 ms; each tick only posts message
						// 3, so the count changes on the handler's thread.
						timer.schedule(sendDataTask, 100, 100);
					}
				} else if (!sendDataSignaled) {
					handler.sendEmptyMessage(3);
				}
			}
		}
	}

	public void onReadyConnect(Peer peer) {

	}

	/**
	 * In send mode, before any no-receiver state, shrinks the photo and shows the
	 * look-for-receivers panel.
	 */
	public void onAllDeviceLost() {
		int finalSize;
		if (!noReceiverFound && 1 == mode) {
			finalSize = (int) getResources().getDimension(R.dimen.scan_other_like_photo_size);
			ViewGroup.LayoutParams params = centerImage.getLayoutParams();
			params.width = finalSize;
			params.height = finalSize;
			centerImage.setLayoutParams(params);
			connectionInfoText.setText(R.string.look_for_receivers);
			connectionInfoSubText.setText(getResources().getString(R.string.transfer_send_state_sub_title, getResources().getString(cn.tranpus.R.string.app_name_fm)));
			connectionInfoSubText.setVisibility(View.VISIBLE);
			connectionInfoLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onAddDevice(Peer peer) {
		connectionInfoLayout.setVisibility(View.GONE);
	}

	public void onCancelConnect(Peer peer) {
		connectionInfoLayout.setVisibility(View.GONE);
	}

	public void onStartLikeDevice() {
		radarView.pauseAnimation();
		centerPhotoView.setVisibility(View.GONE);
	}

	public void onResetLikeDevice() {
		radarView.resumeAnimation();
		centerPhotoView.setVisibility(View.VISIBLE);
	}

	public void onChangeHeadPosition() {
		connectionInfoLayout.setVisibility(View.GONE);
	}

	/**
	 * Always stores the name; the text is written only when forced, or when no animation has ended
	 * and the image is not a LoadingDrawable.
	 */
	public final void updateHostName(String hostName, boolean force) {
		this.hostName = hostName;
		Animation animation = centerImage.getAnimation();
		boolean animated = (animation != null && animation.hasEnded()) || (centerImage.getDrawable() != null && (centerImage.getDrawable() instanceof LoadingDrawable));
		if (force || !animated) {
			hostNameView.setText("\"" + hostName + "\"");
		}
	}

	public void setQrScanImage(Bitmap qrBitmap) {
		qrScanImage.setImageBitmap(qrBitmap);
	}

	/**
	 * removeCallbacksAndMessages(null) empties the drawable's handler queue, which also covers
	 * message 1.
	 */
	final void stopDrawableAnimation() {
		if (centerImage.getDrawable() != null && (centerImage.getDrawable() instanceof LoadingDrawable)) {
			LoadingDrawable drawable = (LoadingDrawable) centerImage.getDrawable();
			drawable.handler.removeMessages(1);
			drawable.handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Clears any pending photo load so it cannot replace the LoadingDrawable, then starts the flip
	 * 500 ms later.
	 */
	public final void playHotspotAnimation() {
		retryView.setVisibility(GONE);
		hostNameView.setVisibility(VISIBLE);
		ImageLoader.clear(centerImage);
		centerImage.setVisibility(VISIBLE);
		centerImage.setImageDrawable(new LoadingDrawable(getContext()));
		// continueWith runs even if the delay task fails or is cancelled, whereas onSuccess in
		// delayedFadeOutListener does not.
		Task.delay(500).continueWith(new Continuation() {
			public final Object then(Task task) throws Exception {
				if (MainLayout.this.getContext() == null) {
					return null;
				}
				if ((MainLayout.this.getContext() instanceof Activity) && ((Activity) MainLayout.this.getContext()).isFinishing()) {
					return null;
				}
				MainLayout.this.connectionInfoLayout.setVisibility(View.GONE);
				MainLayout.this.hostNameView.setText(R.string.hotpot_enabled);
				int centerX = MainLayout.this.centerImage.getWidth() / 2;
				int centerY = MainLayout.this.centerImage.getHeight() / 2;
				// 360 to 270 turns the image a quarter turn, to edge-on, before
				// successAnimationListener swaps it.
				Rotate3dAnimation animation = new Rotate3dAnimation(360, 270, centerX, centerY, 0, false);
				animation.setDuration(200);
				animation.setFillAfter(true);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(MainLayout.this.successAnimationListener);
				MainLayout.this.centerImage.startAnimation(animation);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	public final boolean isTransferring() {
		return transferState == 2;
	}

	/**
	 * Message 2 shows the no-receiver state only if retries are enabled, the state is 1 and the
	 * radar has no devices; codes 1 to 4 return true, other codes return false.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				radarView.setState(2);
				return true;
			case 2:
				if (retryEnabled) {
					if (transferState == 1) {
						if (!radarView.hasDevices()) {
							//连接超时
							setNoReceiverState(true);
							return true;
						}
						return true;
					}
					return true;
				}
				return true;
			case 3:
				sendDataTime++;
				sendDataSignaled = true;
				return true;
			case 4:
				return true;
		}
		return false;
	}

	/**
	 * The retry icon and the host name share this handler: a connection error is handled first,
	 * then a retry only if no receiver was found.
	 */
	public void onClick(View v) {
		if (listener == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.ivRetry || viewId == R.id.tvHostName) {
			if (connectionError) {
				connectionError = false;
				EventBus.getDefault().post(new HotspotStateEvent(1));
				return;
			} else if (!noReceiverFound) {
				return;
			} else {
				retryScan();
				return;
			}
		}
	}

	/**
	 * Does not re-arm the timeout itself; the 15 s wait only restarts through
	 * setRetryButtonEnabled or setRadarActive and a no-receiver state.
	 */
	public final void retryScan() {
		setNoReceiverState(false);
		handler.removeMessages(2);
		listener.onRetry();

		//点击后开始搜索，与onAllDeviceLost一样
		if (1 == mode) {
			connectionInfoText.setText(R.string.look_for_receivers);
			connectionInfoSubText.setText(getResources().getString(R.string.transfer_send_state_sub_title, getResources().getString(cn.tranpus.R.string.app_name_fm)));
			connectionInfoSubText.setVisibility(View.VISIBLE);
			connectionInfoLayout.setVisibility(View.VISIBLE);
		}
	}

	public RadarView getRadarView() {
		return radarView;
	}

	public interface OnRetryListener {
		void onRetry();
	}

	/**
	 * The callback of the spinner shown while the hotspot turns on: once it is ready, hides the
	 * status text and plays the hotspot animation.
	 */
	public static final class LoadingCallback {
		private final MainLayout layout;

		public LoadingCallback(MainLayout layout) {
			this.layout = layout;
		}

		/** True once the hotspot is ready, after switching the screen to it. */
		public boolean isDone() {
			// The flag is cleared before the animation starts, so each ready signal plays it only
			// once.
			if (!layout.hotspotReady) {
				return false;
			}
			layout.hotspotReady = false;
			layout.statusText.setVisibility(View.GONE);
			layout.playHotspotAnimation();
			return true;
		}
	}

	/**
	 * Runs on the timer's thread and only posts message 3, so sendDataTime is changed by
	 * handleMessage alone.
	 */
	final class SendDataTimerTask extends TimerTask {
		public final void run() {
			handler.sendEmptyMessage(3);
		}
	}
}
