/*
 * Drives one nearby transfer session screen: the sending side scans for receivers drawn on a
 * radar, the receiving side opens a hotspot, and once a peer connects the list shows chat lines,
 * system notes and file rows with live progress. onCreate builds the views, starts the shared
 * TransferManager singleton, takes a multicast lock and registers Wi-Fi broadcast receivers, and
 * onDestroy undoes these in turn. After that, control arrives through EventBus subscribers run on
 * the main thread, TransferManager and dialog callbacks, and MainHandler messages. All of these
 * share currentPeer, sessionEnded, connectPending, buttonState and the global TransferState mode.
 * A session ends through onDisconnected, which freezes it in place, or finishSession, which resets
 * the manager and closes the screen.
 */
package com.belvoto.transfer.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.tranpus.core.receiver.WifiScanResultReceiver;
import cn.tranpus.core.receiver.WifiStatusChangedReceiver;

import com.filemanager.common.view.widget.CircleImageView;
import com.belvoto.transfer.widget.MainLayout;
import com.belvoto.transfer.widget.RadarView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AccountHelper;
import unnamed.AlertDialogBuilder;
import unnamed.Analytics;
import unnamed.AppContext;
import unnamed.AppStore;
import unnamed.AvatarDrawable;
import unnamed.AvatarTransform;
import unnamed.BackgroundExecutor;
import unnamed.BaseMessage;
import unnamed.CacheDirs;
import unnamed.CacheManager;
import unnamed.CacheStrategy;
import unnamed.ChatInputPopup;
import unnamed.ChatMessage;
import unnamed.ClickGuard;
import unnamed.ConnectTimeoutEvent;
import unnamed.ConnectionCallback;
import unnamed.DeviceSelectDialog;
import unnamed.DialogDismisser;
import unnamed.DialogManager;
import unnamed.DisplayUtils;
import unnamed.EventTracker;
import unnamed.ExitConfirmDialog;
import unnamed.FeatureFlags;
import unnamed.FileInfo;
import unnamed.FileOpener;
import unnamed.FileUtil;
import unnamed.FriendAppDialog;
import unnamed.FriendAppEvent;
import unnamed.FriendAppResult;
import unnamed.FriendRequestEvent;
import unnamed.GuideDialog;
import unnamed.HotspotEvent;
import unnamed.HotspotManager;
import unnamed.HotspotPromptDialog;
import unnamed.HotspotState;
import unnamed.HotspotStateEvent;
import unnamed.IconTinter;
import unnamed.ImageLoader;
import unnamed.ImageTransformation;
import unnamed.ImageViewer;
import unnamed.InviteHelper;
import unnamed.LoadingDrawable;
import unnamed.MainHandler;
import unnamed.NotificationHelper;
import unnamed.OsVersion;
import unnamed.Peer;
import unnamed.PeerCheck;
import unnamed.PeerConnectedEvent;
import unnamed.PeerFoundEvent;
import unnamed.PeerJoinEvent;
import unnamed.PeerLeftEvent;
import unnamed.PeerListEvent;
import unnamed.PeerMessage;
import unnamed.PeerShowEvent;
import unnamed.PeerStatusEvent;
import unnamed.PeerUpdateEvent;
import unnamed.PermissionCallback;
import unnamed.PermissionRequester;
import unnamed.PrefsUtil;
import unnamed.ProgressViewHolder;
import unnamed.ReceiverState;
import unnamed.ReflectUtil;
import unnamed.SessionHelper;
import unnamed.SessionStats;
import unnamed.ShareDialog;
import unnamed.StateChangedEvent;
import org.greenrobot.eventbus.Subscribe;
import unnamed.TipPopup;
import unnamed.TipUtil;
import unnamed.ToastUtil;
import unnamed.TransferAdapter;
import unnamed.TransferBackgroundDrawable;
import unnamed.TransferEvent;
import unnamed.TransferGuard;
import unnamed.TransferItem;
import unnamed.TransferManager;
import unnamed.TransferProgressEvent;
import unnamed.TransferState;
import unnamed.UserPrefs;
import unnamed.ViewAnimator;
import unnamed.WifiConnectUtil;
import unnamed.WifiGuideDialog;
import unnamed.WifiHelper;
import unnamed.WifiUtil;

/**
 * Implements the listeners of its own list, dialogs, popups, layout and radar, so each of them
 * calls straight back into the session state held in these fields; handleMessage, onItemClick,
 * onRetry, onClickDevice, onClickCancelConnect, sendFilesToPeer, updateSpeed and
 * onClickClosePopupwindow all read and write the same currentPeer and manager.
 */
public class TransferSessionActivity extends BaseActivity implements Handler.Callback, AdapterView.OnItemClickListener,
        FriendAppDialog.Listener, TipPopup.Listener, MainLayout.OnRetryListener, RadarView.OnDeviceClickListener,
        TransferManager.Callback {
    /**
     * Read by onBackPressed and finishSession to decide whether their exit steps run;
     * onDisconnected and onPeerConnected set it back to false, and onPeerConnected also posts
     * message 7 on the first connection when it is set.
     */
    private boolean exitingSession;
    private ConnectivityManager connectivityManager;
    /**
     * Set by inviteFriends; afterwards a failed connection (progress event 13) no longer shows the
     * connection-failed toast.
     */
    private boolean inviteFriendsClicked;
    /**
     * True from onPeerConnected until the session is flushed or finished, or a peer is accepted
     * (event 9); while true, flushPendingTransfers marks unfinished rows as failed when the last
     * peer leaves.
     */
    private boolean connectPending;
    private View titleBar;
    View chatBarLayout;
    View bottomButtonLayout;
    private EditText chatInput;
    private InputMethodManager inputMethodManager;
    ImageView sendFileButton;
    private ExitConfirmDialog exitDialog;
    HotspotPromptDialog hotspotPromptDialog;
    GuideDialog guideDialog;
    WifiGuideDialog wifiGuideDialog;
    private DeviceSelectDialog deviceSelectDialog;
    AlertDialogBuilder alertDialog;
    private ObjectAnimator buttonAnimator;
    /**
     * Height of the bottom button bar, measured on first layout; translating the bar down by this
     * amount puts it just below its resting place, which is how button state 1 hides it.
     */
    int bottomButtonOffset;
    /**
     * Set when the user is sent to the hotspot settings screen; onResume then checks whether the
     * access point came on, and onPause leaves the hotspot running in the meantime.
     */
    private boolean wifiApRequested;
    /**
     * True while the write-settings guide waits on the user; onPause and onResume leave the
     * hotspot alone while it is set.
     */
    private boolean guidePending;
    private ConnectionStateCallback connectionCallback;
    View finishButtonLayout;
    View chatLayout;
    private LinearLayout messageContainer;
    private ListView transferListView;
    private FriendAppDialog friendAppDialog;
    /**
     * True from opening the file picker until the next onStart; it silences the connection-failed
     * toast and gates updateNotification.
     */
    boolean pickingFiles;
    private ChatInputPopup chatPopup;
    TipPopup tipPopup;
    /**
     * The chat tip popup is shown at most once per screen; this is set when it is posted.
     */
    boolean chatTipShown;
    /**
     * Makes the delayed chat popup in onWindowFocusChanged run on the first focus gain only.
     */
    private boolean focusHandled;
    /**
     * Set once the current or target peer leaves; after that, PeerStatusEvent status 1 no longer
     * redraws peers on the radar.
     */
    private boolean sendDataDone;
    /**
     * Sender id of the last app-list request shown, used to ignore a repeat request from that
     * sender while its dialog is still up.
     */
    private String lastRequestPeerId;
    /**
     * Local-only hotspot reservation handed over by HotspotStateEvent type 4; onDestroy closes it
     * on Oreo and later.
     */
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    ReceiverState receiverState;
    /**
     * Number of files queued through the picker; together with completedCount it gives the
     * transfer rate logged by reportTransferStats.
     */
    private int sentFileCount;
    /**
     * Counts outgoing, visible, non-text rows reported by progress event 5.
     */
    private int completedCount;
    private boolean fromFileExplorer;
    RadarView radarView;
    TransferManager transferManager;
    ShareDialog shareDialog;
    MainLayout mainLayout;
    private TextView titleView;
    TextView sendButton;
    private ImageView chatButton;
    private WifiManager wifiManager;
    TransferAdapter transferAdapter;
    Peer currentPeer;
    private View backButton;
    View bottomButtonView;
    /**
     * Natural width of the finish button layout, measured once; setButtonState animates the width
     * from 0 to this value and back.
     */
    int finishButtonWidth;
    /**
     * False until the first onPeerConnected; the first connection may post message 7 to send
     * queued files, later ones turn on the speed and time display.
     */
    private boolean connectedOnce;
    /**
     * Set by inviteFriends and cleared on every onResume; while set, PeerConnectedEvent skips its
     * join handling.
     */
    private boolean inviteInProgress;
    private WifiManager.MulticastLock multicastLock;
    /**
     * True after onDisconnected; it stops repeated disconnect handling and blocks later tips,
     * requests and button changes until onPeerConnected clears it.
     */
    boolean sessionEnded = false;
    /**
     * 1: sending side, 2: receiving side
     */
    int sceneType = 1;
    /**
     * Created with this activity, which implements Handler.Callback; handleMessage switches on the
     * message codes posted here, and onDestroy releases it.
     */
    MainHandler handler = MainHandler.create(this);
    /**
     * Bottom bar state used by setButtonState: 1 bar below the screen, 2 finish button widened
     * after a disconnect, 3 pick-files button with chat, 4 send-more label.
     */
    int buttonState = 1;
    /**
     * White-tinted close icon, built lazily and reused for the back button while connecting or
     * connected.
     */
    private Bitmap closeIcon = null;
    /**
     * Passed to PermissionRequester and increased after every request, so each call gets a new
     * number.
     */
    private int permissionRequestCode = 1;
    /**
     * Lets onResume skip the hotspot restart on the resume that follows onCreate.
     */
    private boolean resumedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scene is decided from the "action" extra before ReceiverState and MainLayout are
        // built, since both take it as an argument; handleIntent reads the same extra again.
        if (TextUtils.equals("receive", getIntent().getStringExtra("action"))) {
            sceneType = 2;
        }
        this.receiverState = new ReceiverState(sceneType);
        // Global transfer state is reset before the singleton manager is started below, so a
        // previous session's mode does not carry into this one; onDestroy resets it again.
        TransferState.reset();
        this.mainLayout = new MainLayout(this, sceneType);
        setContentView(mainLayout);
        // Registered early so hotspot and peer events raised by the steps below already reach the
        // subscriber methods; onDestroy unregisters first thing.
        EventBus.getDefault().register(this);
        this.titleBar = findViewById(com.explorer.file.manager.exfileexplorer.R.id.rl_title_bar);
        this.backButton = findViewById(cn.tranpus.R.id.ivBack);
        this.backButton.setOnClickListener(this);
        mainLayout.setOnClickHostPhotoListener(this);
        this.radarView = mainLayout.getRadarView();
        radarView.setOnDeviceClickListener(this);
        this.titleView = (TextView) findViewById(cn.tranpus.R.id.tvTitle);
        this.sendButton = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.btnSend);
        this.sendButton.setOnClickListener(this);
        this.finishButtonLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vFinishButtonLayout);
        ((TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.btnFinish)).setOnClickListener(this);
        chatLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vChatButtonButtonLayout);
        this.chatButton = (ImageView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivChat);
        this.chatButton.setOnClickListener(this);
        findViewById(com.explorer.file.manager.exfileexplorer.R.id.vHideKeyboard).setOnClickListener(this);
        this.sendFileButton = (ImageView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivSendFile);
        this.sendFileButton.setOnClickListener(this);
        this.chatBarLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vChatBar);
        this.bottomButtonLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vNormalButton);
        // Send and chat stay disabled until a peer connects (PeerConnectedEvent or a join in
        // progress event 12).
        setSendButtonsEnabled(false);
        this.bottomButtonView = findViewById(com.explorer.file.manager.exfileexplorer.R.id.vBottomButton);
        this.bottomButtonView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Until a peer joins (button state 1) the bottom buttons wait below the screen.
                bottomButtonView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomButtonOffset = bottomButtonView.getHeight();
                // buttonState may already have moved past 1 if a peer connected before the first
                // layout; in that case the bar is left in place.
                if (buttonState == 1) {
                    bottomButtonView.setTranslationY(bottomButtonOffset);
                }
            }
        });
        this.chatInput = (EditText) findViewById(com.explorer.file.manager.exfileexplorer.R.id.etChatInput);
        this.chatInput.addTextChangedListener(new TextWatcher() {
            private boolean hasText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a change between blank and non-blank text swaps the icon: typing "a" into
                // an empty box shows the send-text icon, while typing only spaces keeps the
                // send-file icon because the text is trimmed.
                if (hasText != s.toString().trim().length() > 0) {
                    hasText = !hasText;
                    if (hasText) {
                        TransferSessionActivity.showSendTextIcon(TransferSessionActivity.this);
                    } else {
                        TransferSessionActivity.showSendFileIcon(TransferSessionActivity.this);
                    }
                }
            }
        });
        this.finishButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The finish button's full width is kept for button state 2, which widens it from 0.
                finishButtonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                finishButtonWidth = finishButtonLayout.getWidth();
                // Hidden right after measuring, so the width is known before setButtonState ever
                // needs it.
                finishButtonLayout.setVisibility(View.GONE);
            }
        });
        this.transferListView = (ListView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.lvTrans);
        transferAdapter = new TransferAdapter(this, transferListView);
        // The message container becomes the list's first header view and holds one app panel per
        // peer; item positions are therefore offset by one in onItemClick and by
        // getHeaderViewsCount in progress updates.
        transferListView.setBackgroundDrawable(new TransferBackgroundDrawable(context));
        this.messageContainer = new LinearLayout(this);
        this.messageContainer.setOrientation(LinearLayout.VERTICAL);
        this.transferListView.addHeaderView(this.messageContainer);
        transferListView.setAdapter(this.transferAdapter);
        transferListView.setOnItemClickListener(this);
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // take item clicks.
        transferListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleKeyboard(false);
                return false;
            }
        });
        // The Wi-Fi service is taken from the application context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // TransferManager is a singleton: this activity becomes its callback and peer callback
        // here, and onDestroy clears the callback, deactivates the manager and stops it.
        this.transferManager = TransferManager.getInstance();
        this.transferManager.callback = this;
        this.transferManager.resetSession();
        this.transferManager.setActive(true);
        this.transferManager.start();
        this.transferManager.peerCallback = new PeerCallbackListener(this);
        // A multicast lock lets the Wi-Fi stack deliver multicast packets to the app while
        // discovery runs; it is released as the last step of onDestroy.
        multicastLock = this.wifiManager.createMulticastLock("tshare.multicast");
        this.multicastLock.acquire();
        ReceiverState receiver = this.receiverState;
        // Both receivers are registered on the application context, and onDestroy unregisters them
        // from that same context.
        receiver.scanReceiver = new WifiScanResultReceiver(receiver);
        AppContext.get().registerReceiver(receiver.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // WifiUtil.buildStateFilter may return null, in which case a new filter is created; either
        // way the network, Wi-Fi and supplicant state actions end up on it.
        IntentFilter intentFilter = WifiUtil.buildStateFilter();
        if (intentFilter == null) {
            intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        } else {
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

        receiver.statusReceiver = new WifiStatusChangedReceiver(receiver);
        AppContext.get().registerReceiver(receiver.statusReceiver, intentFilter);
        // Intent handling runs last, after the manager, lock and receivers it relies on are in
        // place.
        onContentReady();
        handleIntent();
    }

    private void showChatPopup() {
        // The popup is built once and reused; its invite button calls inviteFriends.
        if (chatPopup == null) {
            chatPopup = new ChatInputPopup(this);
            ChatInputPopup popup = chatPopup;
            View.OnClickListener inviteListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    TransferSessionActivity.inviteFriends(TransferSessionActivity.this);
                }
            };
            popup.inviteButton.setOnClickListener(inviteListener);
        }
        // Showing is posted to the handler and checked again inside, so the popup does not open
        // twice or after finish() (isDestroyed reads the finished flag); any exception from
        // showing is ignored.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (!chatPopup.isShowing() && !isDestroyed()) {
                        // It drops down from the title bar with an x offset of the full screen
                        // width.
                        chatPopup.showAsDropDown(titleBar, DisplayUtils.getScreenSize(TransferSessionActivity.this).x, 0);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Does nothing before the popup is first built; errors from dismissing are ignored.
     */
    private void dismissChatPopup() {
        if (chatPopup != null) {
            try {
                chatPopup.dismiss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * A fresh chat icon is loaded on each call and tinted by multiplying with white when enabled
     * or gray when disabled, then given explicit bounds before it is set.
     */
    private void setSendButtonsEnabled(boolean enable) {
        this.sendButton.setEnabled(enable);
        this.chatButton.setEnabled(enable);
        Drawable modeDrawable = getResources().getDrawable(com.explorer.file.manager.exfileexplorer.R.drawable.icon_chat);
        modeDrawable.setColorFilter(enable ? getResources().getColor(cn.tranpus.R.color.white)
                : getResources().getColor(com.file.deal.R.color.text_gray), PorterDuff.Mode.MULTIPLY);
        modeDrawable.setBounds(0, 0, modeDrawable.getIntrinsicWidth(), modeDrawable.getIntrinsicHeight());
        this.chatButton.setImageDrawable(modeDrawable);
    }

    /**
     * true focuses the chat box and forces the keyboard up; false hides it using the box's window
     * token.
     */
    private void toggleKeyboard(boolean pop) {
        if (pop) {
            chatInput.requestFocus();
            inputMethodManager.showSoftInput(chatInput, InputMethodManager.SHOW_FORCED);
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
    }

    /**
     * Runs from onCreate and again from onNewIntent outside mode 3, so files from several share
     * intents pile up in the manager's pending list.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        // Shared files come from EXTRA_STREAM; when that is absent, on Jelly Bean and later the
        // URIs of the ClipData items are used instead.
        ArrayList uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris == null && OsVersion.isJellyBeanOrLater() && intent.getClipData() != null) {
            uris = new ArrayList<>();
            ClipData clipData = intent.getClipData();
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        }
        if (uris != null) {
            // Only a non-empty resolved list is queued; URIs that resolve to nothing add nothing.
            ArrayList<FileInfo> files = FileUtil.resolveUris(this, uris, intent.getType());
            if (files != null && files.size() > 0) {
                TransferManager.getInstance().addFiles(files);
            }
        }
        String action = intent.getStringExtra("action");
        this.fromFileExplorer = intent.getBooleanExtra("isFromFileExplorer", false);
        if (TextUtils.equals("receive", action)) {
            sceneType = 2;
        }
        // The receiving side opens a hotspot and stops scanning; nothing further here applies to
        // it.
        if (sceneType == 2) {
            this.receiverState.startHotspot();
            this.receiverState.stopScan();
            return;
        }
        // On the sending side scanning starts here only when the permissions are already held;
        // otherwise the permission callback starts it later.
        if (sceneType == 1 && requestNecessaryPermissions(false, this.fromFileExplorer)) {
            this.receiverState.startScan();
            // On Marshmallow and later, when WifiConnectUtil reports the device not ready, a guide
            // dialog is built once and shown. Its confirm button opens location settings if Wi-Fi
            // is on, else Wi-Fi settings, with request code 109, whose result dismisses the guide
            // once the device is ready.
            if (!WifiConnectUtil.isReady(this) && OsVersion.isMarshmallowOrLater()) {
                if (this.wifiGuideDialog == null) {
                    this.wifiGuideDialog = new WifiGuideDialog(this);
                    this.wifiGuideDialog.listener = new WifiGuideDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            startExternalActivity(wifiManager.isWifiEnabled()
                                    ? Settings.ACTION_LOCATION_SOURCE_SETTINGS : Settings.ACTION_WIFI_SETTINGS, null, 109);
                        }

                        @Override
                        public void onCancel() {
                            DialogManager.dismiss(wifiGuideDialog);
                        }
                    };
                }
                DialogManager.show(this.wifiGuideDialog);
            }
            // A launch from the file explorer also checks whether mobile data should be turned
            // off.
            if (this.fromFileExplorer) {
                showMobileDataDialog();
            }
        }
    }

    /**
     * Returns whether the permissions are held right now. Request code 108 goes to
     * PermissionRequester; the result comes back through onActivityResult, which calls this again
     * with fromCallback true. The deny callback asks once more in the same way.
     */
    private boolean requestNecessaryPermissions(boolean fromCallback, final boolean fromFileExplorer) {
        // When the request is denied, it is asked again through this method with fromCallback
        // false. The loop repeats for as long as the user keeps denying.
        boolean granted = PermissionRequester.request(this, 108, permissionRequestCode, fromCallback, new PermissionCallback() {
            @Override
            public final void onNecessaryPermissionAccept() {
                receiverState.startScan();
                if (fromFileExplorer) {
                    showMobileDataDialog();
                }
            }

            @Override
            public final void onNecessaryPermissionDeny() {
                requestNecessaryPermissions(false, fromFileExplorer);
            }
        });
        // Incremented after every call, granted or not.
        permissionRequestCode++;
        return granted;
    }

    /**
     * The prompt appears only when files are queued and mobile data is on; its positive button
     * opens the system settings screen.
     */
    private void showMobileDataDialog() {
        if (!TransferManager.getInstance().pendingFiles.isEmpty() && AccountHelper.isMobileDataOn(this)) {
            DialogManager.show(new AlertDialogBuilder(this)
                    .setTitleRes(com.explorer.file.manager.exfileexplorer.R.string.turn_off_mobile_data)
                    .setMessage(com.explorer.file.manager.exfileexplorer.R.string.turn_off_mobile_data_reason)
                    .setPositiveButton(com.explorer.file.manager.exfileexplorer.R.string.turn_off, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    })
                    .setNegativeButton(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_Button_Inverse, null));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !this.focusHandled) {
            this.focusHandled = true;
            // The chat popup is shown once, 1.6 s after the window first gains focus, and only if
            // no transfer is running. The continuation runs on the UI thread.
            Task.delay(1600L).onSuccess(new Continuation() {
                @Override
                public final Object then(Task task) throws Exception {
                    if (!TransferSessionActivity.this.mainLayout.isTransferring()) {
                        showChatPopup();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so handleIntent and later getIntent calls read
        // it.
        setIntent(intent);
        String action = intent.getAction();
        // During mode 3 a new share only posts message 7, which sends queued files to the one
        // connected device or asks which devices to use; outside mode 3 the intent is handled as
        // on launch.
        if (TransferState.getMode() == 3) {
            if (TextUtils.equals("com.belvoto.intent.action.SEND", action) && !sessionEnded) {
                this.handler.sendEmptyMessage(7);
            }
            return;
        }
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // EventBus is unregistered first so no main-thread event lands on views being torn down
        // below.
        EventBus.getDefault().unregister(this);
        dismissChatPopup();
        cleanupDialogs();
        if (this.connectionCallback != null) {
            // Detached so the callback registered with the manager in onPeerConnected no longer
            // touches this activity.
            this.connectionCallback.detach();
            this.connectionCallback = null;
        }
        if (this.hotspotReservation != null && OsVersion.isOreoOrLater()) {
            this.hotspotReservation.close();
        }
        this.handler.release();
        // The hotspot is stopped and both Wi-Fi receivers are unregistered, mirroring the setup in
        // onCreate.
        WifiHelper.getInstance().stopHotspot(wifiManager);
        ReceiverState receiver = this.receiverState;
        AppContext.get().unregisterReceiver(receiver.scanReceiver);
        AppContext.get().unregisterReceiver(receiver.statusReceiver);
        receiver.handler.release();
        MainLayout layout = this.mainLayout;
        // MainLayout and RadarView drop their listeners, handlers, timer, lists and animators, so
        // nothing they scheduled fires into a destroyed screen.
        layout.listener = null;
        layout.handler.release();
        layout.timer.cancel();
        layout.timer = null;
        RadarView radar = this.radarView;
        radar.pendingPeers.clear();
        radar.animHandler.release();
        radar.peerViews.clear();
        radar.peerPositions.clear();
        RadarView.RelayoutWorker worker = radar.relayoutWorker;
        // The radar's relayout worker thread gets both its stopped flag and an interrupt.
        worker.stopped = true;
        worker.interrupt();
        radar.listener = null;
        if (radar.rotateAnimator != null) {
            radar.rotateAnimator.cancel();
            radar.rotateAnimator = null;
        }
        if (radar.waveAnimator != null) {
            radar.waveAnimator.cancel();
            radar.waveAnimator = null;
        }
        DialogDismisser.release(radar.connectAnimator);
        DialogDismisser.release(radar.joinAnimator);
        // Circles are removed from the front one at a time, each animator cancelled and dropped,
        // until the list is empty.
        while (!radar.circles.isEmpty()) {
            RadarView.Circle circle = radar.circles.remove(0);
            Animator animator = circle.animator;
            if (animator != null) {
                animator.cancel();
            }
            circle.animator = null;
        }
        radar.cache.clear();
        // clear hidden InputMethodManager references to this window
        IBinder windowToken = getWindow().getDecorView().getWindowToken();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Both hidden methods are reached by reflection; if either is missing or throws, the
            // exception is ignored and teardown continues.
            ReflectUtil.invoke(InputMethodManager.class.getMethod("windowDismissed", IBinder.class), inputManager,
                    windowToken);
        } catch (Exception ex) {
        }
        try {
            ReflectUtil.invoke(InputMethodManager.class.getMethod("startGettingWindowFocus", View.class), inputManager,
                    new Object[]{null});
        } catch (Exception ex) {
        }
        // The sender joined the receiver's network, so it releases it too.
        if (TransferState.usesHotspot() || this.sceneType == 1) {
            HotspotManager.disable(AppContext.get());
        }
        // The callback is cleared and the shared cache emptied under its lock before the manager
        // is deactivated and stopped, undoing setActive(true) and start() from onCreate.
        this.transferManager.callback = null;
        CacheManager cacheManager = CacheManager.getInstance();
        synchronized (cacheManager.lock) {
            cacheManager.entries.clear();
        }
        this.transferManager.setActive(false);
        this.transferManager.stop();
        TransferState.reset();
        // The multicast lock acquired in onCreate is released last.
        multicastLock.release();
    }

    /**
     * Any touch or key on the screen dismisses the tip popup.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        dismissTipPopup();
    }

    private void dismissTipPopup() {
        if (this.tipPopup != null) {
            this.tipPopup.dismiss();
        }
    }

    @Override
    protected final void onProfileChanged() {
        super.onProfileChanged();
        int avatarIndex = UserPrefs.getAvatarIndex(this.context);
        MainLayout layout = this.mainLayout;
        String avatarPath = UserPrefs.getAvatarPath(layout.getContext());
        if (!TextUtils.isEmpty(avatarPath)) {
            ImageLoader.with(layout.getContext()).load(avatarPath).diskCacheStrategy(CacheStrategy.SOURCE).prepare()
                    .listener(layout.scanCallback)
                    .transform(new ImageTransformation[]{new AvatarTransform(layout.getContext())})
                    .into(layout.centerImage);
        } else {
            layout.centerImage.setImageDrawable(
                    new AvatarDrawable(layout.getContext(), avatarIndex, UserPrefs.getUserName(layout.context)));
        }
        layout.updateHostName(UserPrefs.getUserName(layout.context), true);
        // Hotspot state 15 restarts the hotspot through ReceiverState; otherwise a hotspot session
        // with HotspotManager.pending set enables the hotspot again.
        if (TransferState.getHotspotState() == 15) {
            this.receiverState.startHotspot();
            return;
        }
        if (TransferState.usesHotspot() && HotspotManager.pending) {
            HotspotManager.enable(this.context);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 18) {
            if (requestCode != 1005) {
                switch (requestCode) {
                    case 13:
                        if (resultCode == Activity.RESULT_OK) {
                            // Picker result: the queued file count is added to sentFileCount, then
                            // a single device gets the files directly and several open the device
                            // chooser. With 3 queued files and 1 device, sentFileCount grows by 3
                            // and sendFilesTo runs; with no devices nothing is sent.
                            ArrayList<Peer> devices = this.transferManager.devices;
                            this.sentFileCount += this.transferManager.pendingFiles.size();
                            int size = devices.size();
                            if (size == 1) {
                                this.transferManager.sendFilesTo(this.context, devices.get(0));
                                return;
                            }
                            if (size > 1) {
                                showDeviceSelect();
                            }
                            return;
                        }
                        break;
                    // 14 is the Wi-Fi settings request from the StateChangedEvent state 3 alert;
                    // 14 and 15 schedule messages 4 and 5 one second later.
                    case 14:
                        sendDelayedMessage(4);
                        return;
                    case 15:
                        sendDelayedMessage(5);
                        return;
                    case 16:
                        // Result code 0 carries the joined SSID under "intent_key_result_success":
                        // the radar stops connecting, the connection hint runs with that SSID and
                        // the manager keeps it through a SoftReference. Code 1, a missing result,
                        // or any other code ends here too.
                        if (data != null) {
                            if (resultCode == 0) {
                                String ssid = data.getStringExtra("intent_key_result_success");
                                this.radarView.stopConnecting();
                                sendConnectionHint(ssid);
                                TransferManager.getInstance().lastSsid = new SoftReference<>(ssid);
                                return;
                            }
                            if (resultCode == 1) {
                                return;
                            }
                        }
                        break;
                    default:
                        switch (requestCode) {
                            case 108:
                                // The permission screen came back, so the request is checked again
                                // as a callback.
                                requestNecessaryPermissions(true, this.fromFileExplorer);
                                return;
                            case 109:
                                if (WifiConnectUtil.isReady(this)) {
                                    DialogManager.dismiss(this.wifiGuideDialog);
                                }
                                return;
                            default:
                                return;
                        }
                }
                return;
            }
            // Request 1005 is treated as a back press.
            onBackPressed();
            return;
        }
        // Back from the write-settings screen (request 18, opened by the guide dialog): after 500
        // ms on the UI thread, if the permission is now granted on Marshmallow or later, the guide
        // closes and the hotspot starts with a fresh configuration; otherwise the guide stays up.
        Task.delay(500L).onSuccess(new Continuation() {
            @Override
            public final Object then(Task task) throws Exception {
                return checkWriteSettings();
            }

            private Void checkWriteSettings() throws Exception {
                if (OsVersion.isMarshmallowOrLater() && Settings.System.canWrite(AppContext.get())) {
                    guidePending = false;
                    DialogManager.dismiss(guideDialog);
                    WifiHelper.getInstance().startHotspot(wifiManager, WifiUtil.createConfig(AppContext.get()));
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Called by DeviceSelectListener with the devices the user picked.
     */
    final void sendToPeers(ArrayList<Peer> peers) {
        this.transferManager.sendFilesToAll(this.context, peers);
    }

    private void showDeviceSelect() {
        // Built lazily; its dismiss listener releases and nulls it, so the next call builds a new
        // dialog. A dialog already on screen is not shown again.
        if (this.deviceSelectDialog == null) {
            DeviceSelectListener listener = new DeviceSelectListener(this);
            this.deviceSelectDialog = new DeviceSelectDialog(this, listener);
            this.deviceSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    DialogDismisser.release(deviceSelectDialog);
                    deviceSelectDialog = null;
                }
            });
        }
        if (!this.deviceSelectDialog.isShowing()) {
            DialogManager.show(this.deviceSelectDialog);
        }
    }

    /**
     * Each dialog is released and dismissed; the device selector and alert are also nulled, while
     * the friend app dialog object is kept for showFriendAppPopup to reuse.
     */
    private void cleanupDialogs() {
        if (this.deviceSelectDialog != null) {
            DialogDismisser.release(this.deviceSelectDialog);
            DialogManager.dismiss(this.deviceSelectDialog);
            this.deviceSelectDialog = null;
        }
        if (this.alertDialog != null) {
            DialogDismisser.release(this.alertDialog);
            DialogManager.dismiss(this.alertDialog);
            this.alertDialog = null;
        }
        if (this.friendAppDialog != null) {
            DialogDismisser.release(this.friendAppDialog);
            DialogManager.dismiss(this.friendAppDialog);
        }
        if (this.tipPopup != null) {
            this.tipPopup.dismiss();
            this.tipPopup = null;
        }
    }

    private void sendDelayedMessage(int what) {
        // Removing the pending copy first coalesces calls: three calls 200 ms apart deliver one
        // message, one second after the last call.
        this.handler.removeMessages(what);
        this.handler.sendEmptyMessageDelayed(what, 1000L);
    }

    @Override
    public void onClick(View view) {
        // ClickGuard drops rapid repeat clicks before any button is handled.
        if (ClickGuard.isClickAllowed()) {
            int id = view.getId();
            if (id == com.explorer.file.manager.exfileexplorer.R.id.ivChat) {
                animateChatBar(true);
            } else if (id == com.explorer.file.manager.exfileexplorer.R.id.vHideKeyboard) {
                this.chatInput.setText("");
                animateChatBar(false);
            } else if (id == cn.tranpus.R.id.ivBack) {
                onBackPressed();
            } else if (id == com.explorer.file.manager.exfileexplorer.R.id.ivSendFile) { // send
                String text = this.chatInput.getText().toString().trim();
                // Non-blank text is sent as chat; when the feature flag check fails and
                // TransferGuard is active, a prompt is shown first and the feature is marked used.
                if (text.length() > 0) {
                    if (!FeatureFlags.isEnabled(this, "FM_104", "MD_100") && TransferGuard.isActive(this)) {
                        FileUtil.showPrompt(this, this.getWindow().getDecorView(), false);
                        FeatureFlags.markUsed(this, "feature_extreme_speed_trans_im_user_input");
                    }
                    sendChatMessage(text);
                } else {
                    toggleKeyboard(false);
                    if (TransferState.getMode() == 3) {
                        openFilePicker();
                    }
                }
            } else if (id == com.explorer.file.manager.exfileexplorer.R.id.btnSend) {
                // The send button opens the picker only in mode 3.
                if (TransferState.getMode() == 3) {
                    openFilePicker();
                }
            } else if (id == com.explorer.file.manager.exfileexplorer.R.id.btnFinish) {
                finishSession();
            }
        }
    }

    /**
     * Request code 13 brings the picker's result back to onActivityResult; pickingFiles stays true
     * until onStart runs on return.
     */
    final void openFilePicker() {
        PickTransferFileActivity.start(this, 4, 2, 0, 13);
        this.pickingFiles = true;
    }

    @Override
    public final void onRetry() {
        if (this.sceneType == 2) {
            this.receiverState.startHotspot();
            return;
        }
        if (this.sceneType == 1) {
            this.receiverState.startScan();
        }
    }

    /**
     * Draws the peer on the radar, marks the radar active only while the peer's connectState is 2,
     * and resets the title to the friend-picking prompt.
     */
    private void updatePeerView(Peer peer) {
        this.radarView.showPeer(peer);
        this.mainLayout.setRadarActive(peer.connectState == 2);
        this.titleView.setText(com.explorer.file.manager.exfileexplorer.R.string.select_your_friend);
    }

    /**
     * The friend app dialog is reused across peers: each call points it at the peer, refreshes
     * avatar, name, app count text and app list from its AppStore, resets it to page 0 and shows
     * it if hidden. Its view fields are null-checked because they may not exist yet.
     */
    final void showFriendAppPopup(Peer peer) {
        if (this.friendAppDialog == null) {
            this.friendAppDialog = new FriendAppDialog(this, this);
        }
        FriendAppDialog dialog = this.friendAppDialog;
        dialog.peer = peer;
        if (dialog.avatarView != null) {
            dialog.avatarView.setImageDrawable(new AvatarDrawable(dialog.getContext(),
                    UserPrefs.resolveAvatar(peer.avatarIndex), peer.name));
        }
        if (dialog.nameView != null) {
            dialog.nameView.setText(dialog.peer.name);
        }
        List<AppStore.Item> apps = dialog.appStore.getApps(peer.id);
        if (dialog.descView != null) {
            dialog.descView.setText(dialog.getContext()
                    .getString(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_desc_he_has_x_apps,
                    apps.size()));
        }
        if (dialog.appAdapter != null) {
            dialog.appAdapter.setApps(apps);
        }
        dialog.setPage(0);
        if (!this.friendAppDialog.isShowing()) {
            DialogManager.show(this.friendAppDialog);
        }
    }

    @Override
    public void onClickDevice(Peer peer) {
        connectToPeer(peer, false);
    }

    /**
     * connectForceFriend lets a connect proceed in group mode; in mode 3 nothing happens at all,
     * although the manager is still set active.
     */
    private void connectToPeer(Peer peer, boolean connectForceFriend) {
        this.transferManager.setActive(true);
        if (TransferState.getMode() != 3 && (connectForceFriend || !this.transferManager.groupMode)) {
            // A peer already at connectState 1 is marked invited (inviteState 3) even if the rest
            // below is skipped.
            if (peer.connectState == 1) {
                peer.inviteState = 3;
            }
            if (!this.transferManager.isConnected(peer)) {
                IconTinter.toast(this.context, getString(
                        com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_after_click_avatar_connecting,
                        peer.name));
            }
            // Tapping the peer already being connected, while its connectState is not 0, does
            // nothing more; any other peer, or one reset to 0, starts a new attempt.
            if (peer != this.receiverState.connectingPeer || peer.connectState == 0) {
                if (this.closeIcon == null) {
                    this.closeIcon = IconTinter.tintedBitmap(this.context,
                            cn.tranpus.R.drawable.icon_close_search, Color.parseColor("#ffffff"));
                }
                ((ImageView) this.backButton).setImageBitmap(this.closeIcon);
                this.titleView.setText(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu);
                // Message 1 is cancelled and discovery is paused for the length of the attempt.
                this.handler.removeMessages(1);
                this.transferManager.setDiscovering(false);
                peer.inviteState = 3;
                // With a hotspot only one peer is followed: a different current peer that is
                // connecting or connected (state 1 or 2) is reset and disconnected first.
                if (TransferState.usesHotspot() && this.currentPeer != null && peer != this.currentPeer) {
                    int state = this.currentPeer.connectState;
                    if (state == 1 || state == 2) {
                        this.currentPeer.inviteState = 0;
                        this.transferManager.disconnect(this.currentPeer);
                    }
                }
                dismissChatPopup();
                // The peer becomes current, target and connecting peer at once, and its SSID
                // becomes the target network.
                this.currentPeer = peer;
                this.receiverState.targetPeer = peer;
                this.receiverState.connectingPeer = peer;
                this.receiverState.targetSsid = peer.ssid;
                this.radarView.setConnectingSender(peer);
                // Already connected at transport level: an accepted peer is added, joined and
                // handled as connected straight away; an unaccepted one is invited unless an
                // invite is already out.
                if (isPeerConnected(peer)) {
                    if (peer.accepted) {
                        this.transferManager.addPeer(peer);
                        this.transferManager.join(peer);
                        onPeerConnected();
                    } else if (!peer.inviting) {
                        this.transferManager.invite(peer);
                    }
                } else {
                    // Not yet connected: if Wi-Fi is already on the target SSID, ReceiverState
                    // continues as if it had just connected; otherwise, when
                    // TipUtil.isKnownNetwork is false for the peer's SSID, sendConnectionHint
                    // starts a background Wi-Fi connect.
                    this.receiverState.connecting = false;
                    if (WifiConnectUtil.isConnectedTo(
                            this.wifiManager, this.connectivityManager, this.receiverState.targetSsid)) {
                        this.receiverState.onWifiConnected();
                    } else if (!TipUtil.isKnownNetwork(peer.ssid)) {
                        sendConnectionHint(null);
                    }
                }
            }
        }
    }

    public final boolean isPeerConnected(Peer peer) {
        return this.transferManager.isConnected(peer);
    }

    /**
     * Starts a background Wi-Fi connect only while the current peer is still at connectState 0,
     * then moves it to 1 either way, so a second call for the same peer does not connect again.
     * The target SSID is read from ReceiverState when the task runs; ssid may be null.
     */
    private void sendConnectionHint(final String ssid) {
        if (this.currentPeer != null) {
            if (this.currentPeer.connectState == 0) {
                SessionStats.start();
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        WifiConnectUtil.connect(receiverState.targetSsid, ssid);
                        return null;
                    }
                });
            }
            this.currentPeer.connectState = 1;
        }
    }

    @Override
    public void onClickCancelConnect(Peer peer) {
        if (peer != null) {
            this.currentPeer = null;
            this.receiverState.targetPeer = null;
            peer.connectState = 0;
            this.transferManager.setActive(false);
            this.radarView.clearConnectingSender();
            this.radarView.restart();
            ((ImageView) this.backButton).setImageDrawable(getResources().getDrawable(cn.tranpus.R.drawable.icon_back));
            this.titleView.setText(com.explorer.file.manager.exfileexplorer.R.string.select_your_friend);
            showChatPopup();
            SessionStats.stop();
            this.mainLayout.retryScan();
        }
    }

    private void updateNotification() {
        // Runs only while the picker is open during an unfinished transfer with a current peer.
        // Finished rows (non-empty, at 100) are counted per direction, outgoing in slot 0 and
        // incoming in slot 1, and each such visible row not yet notified gets a system
        // notification.
        if (this.pickingFiles && this.mainLayout.isTransferring() && !this.radarView.finished && this.currentPeer != null) {
            TransferAdapter adapter = this.transferAdapter;
            Peer peer = this.currentPeer;
            int[] count = new int[2];
            for (TransferItem item : adapter.items) {
                if (item.size > 0L && item.progress == 100) {
                    count[!item.outgoing ? 1 : 0]++;
                    if (!item.isHidden() && !item.notified) {
                        NotificationHelper.notifyFinished(AppContext.get(), item, peer);
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            if (count[0] > 0) {
                sb.append(count[0]);
                sb.append(getString(com.explorer.file.manager.exfileexplorer.R.string.notification_transferring_content_sent_files));
            }
            if (count[1] > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(count[1]);
                sb.append(getString(com.explorer.file.manager.exfileexplorer.R.string.notification_transferring_content_received_files));
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(getString(com.explorer.file.manager.exfileexplorer.R.string.notification_click_to_view));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from the picker, or any other screen, ends the picking state.
        this.pickingFiles = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the message-container header, so list position 3 is adapter item 2. Only
        // finished rows open: type 17 in the image viewer, type 15 in contact import (importing
        // when the row was received), anything else through FileOpener.
        TransferItem item = this.transferAdapter.getTransferItem(position - 1);
        if (item != null && item.progress == 100) {
            int fileType = item.fileType;
            if (fileType == 17) {
                ImageViewer.open(this.context, item.fileInfo.file.getAbsolutePath());
            } else if (fileType == 15) {
                Intent intent = new Intent(this, ContactImportActivity.class);
                intent.putExtra("import", !item.outgoing);
                intent.putExtra("vcard", item.fileInfo.file.getAbsolutePath());
                startActivity(intent);
            } else {
                FileOpener.open(this, item.fileInfo.file.getAbsolutePath(), "transfer_session_ui");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the title still holds the text connectToPeer put there, back cancels the connection
        // attempt and logs a user close instead of leaving.
        if (this.titleView.getText()
                .equals(getResources()
                .getString(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu))) {
            this.radarView.cancelConnect();
            reportTransferStats(false, "user close");
            return;
        }
        // In a live mode 3 session back asks for confirmation; the message names the current peer
        // when one device is connected, and OK ends the session.
        if (TransferState.getMode() == 3 && !this.sessionEnded && !this.exitingSession) {
            toggleKeyboard(false);
            int devicesCount = transferManager.devices.size();
            if (this.alertDialog != null) {
                DialogManager.dismiss(this.alertDialog);
            }
            // No dialog is built once the screen has finished.
            if (!finished) {
                this.alertDialog = new AlertDialogBuilder(this)
                        .setMessageText(devicesCount > 1
                        ? getString(androidx.appcompat.R.style.Widget_AppCompat_Light_ActionButton_Overflow)
                        : Html.fromHtml(getString(androidx.appcompat.R.style.Widget_AppCompat_Light_ActionButton_CloseMode,
                        currentPeer != null ? currentPeer.name : "")))
                        .setNegativeText(getString(com.onegogo.trade.R.string.cancel), null)
                        .setPositiveButton(cn.tranpus.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                endSessionIfActive();
                            }
                        });
                this.alertDialog.setOnDismissListener(new AlertDismissListener());
                DialogManager.show(this.alertDialog);
            }
            return;
        }
        // In mode 3 after a disconnect, back ends the session at once.
        if (endSessionIfActive()) {
            return;
        }
        // The receiving side confirms before finishing; the sending side just goes back.
        if (this.sceneType == 2) {
            if (this.alertDialog != null) {
                DialogManager.dismiss(this.alertDialog);
            }
            if (!finished) {
                this.alertDialog = new AlertDialogBuilder(this)
                        .setMessageText(getString(androidx.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabView))
                        .setNegativeText(getString(com.onegogo.trade.R.string.cancel), null)
                        .setPositiveButton(cn.tranpus.R.string.ok, new FinishClickListener());
                this.alertDialog.setOnDismissListener(new AlertDismissListener());
                DialogManager.show(this.alertDialog);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    /**
     * Restarts the radar and, outside mode 3, starts the no-receiver timeout check.
     */
    private void refreshRadar() {
        this.radarView.restart();
        if (TransferState.getMode() != 3) {
            this.mainLayout.checkNoReceiverTimeout();
        }
    }

    private void finishSession() {
        // Ends the session and closes the screen. The image cache is cleared and a successful
        // result logged first; unless the session already ended, the current peer is disconnected
        // without keeping the connection.
        CacheDirs.clear(".imageCachePath");
        reportTransferStats(true, null);
        if (!this.sessionEnded && this.currentPeer != null) {
            this.connectPending = false;
            this.currentPeer.keepConnection = false;
            this.transferManager.disconnect(this.currentPeer);
        }
        if (!this.exitingSession) {
            toggleKeyboard(false);
            this.transferManager.setDiscovering(true);
            TransferAdapter adapter = this.transferAdapter;
            boolean transferred = false;
            // Any row of kind 3 or 4 counts as a transfer and is recorded in the
            // "hasFileTransferred" preference.
            int i = 0;
            while (true) {
                if (i >= adapter.items.size()) {
                    break;
                } else if (adapter.items.get(i).kind == 4 || adapter.items.get(i).kind == 3) {
                    transferred = true;
                    break;
                } else {
                    i++;
                }
            }
            if (transferred) {
                PrefsUtil.put(this.context, "hasFileTransferred", true);
            }
            // The shared manager's broadcast, session, byte counters, elapsed time and queue are
            // all reset, dialogs closed, radar restarted and the list emptied before finish().
            this.transferManager.setBroadcasting(false);
            this.transferManager.resetSession();
            TransferManager manager = this.transferManager;
            manager.sentBytes = 0L;
            manager.receivedBytes = 0L;
            manager.elapsedTime = 0L;
            this.transferManager.pendingFiles.clear();
            cleanupDialogs();
            refreshRadar();
            TransferAdapter listAdapter = this.transferAdapter;
            listAdapter.items.clear();
            listAdapter.selector.reset();
            listAdapter.failureCounted = false;
            listAdapter.notifyDataSetChanged();
        }
        finish();
    }

    /**
     * Only mode 3 ends the session; the return value tells the caller whether it did.
     */
    final boolean endSessionIfActive() {
        if (TransferState.getMode() == 3) {
            finishSession();
            return true;
        }
        return false;
    }

    /**
     * In mode 3 with a pending connection, the first failed row bumps the stored "tfc" count once
     * per adapter and every later row that had not failed is marked failed. For rows ok, failed,
     * ok, ok with no earlier count, "tfc" rises by one and the last two turn failed; if the count
     * was already taken, nothing is marked. onDisconnected then runs.
     */
    private void flushPendingTransfers(boolean peerLeft) {
        if (TransferState.getMode() == 3) {
            if (this.connectPending) {
                this.connectPending = false;
                TransferAdapter adapter = this.transferAdapter;
                boolean newPending = false;
                for (TransferItem next : adapter.items) {
                    if (next.failed) {
                        if (!adapter.failureCounted) {
                            adapter.failureCounted = true;
                            PrefsUtil.put(AppContext.get(), "tfc",
                                    PrefsUtil.get(AppContext.get(), "tfc", 0) + 1);
                            newPending = true;
                        }
                    } else if (newPending) {
                        next.failed = true;
                    }
                }
                adapter.notifyDataSetChanged();
            }
            onDisconnected(peerLeft);
        }
    }

    /**
     * Takes a peer off the radar; an empty radar outside mode 3 starts the no-receiver timeout
     * when asked, and a peer matching the target cancels message 1.
     */
    private void handlePeerStateChange(Peer peer, boolean checkNoReceiver) {
        this.radarView.removePeer(peer);
        if (!this.radarView.hasPeers() && TransferState.getMode() != 3 && checkNoReceiver) {
            this.mainLayout.checkNoReceiverTimeout();
        }
        if (Peer.isSame(peer, this.receiverState.targetPeer)) {
            this.handler.removeMessages(1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectTimeoutEvent event) {
        if (TransferState.getMode() != 3) {
            ToastUtil.show(AppContext.get(),
                    com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connect_fail_for_time_out);
            this.radarView.cancelConnect();
            reportTransferStats(false, "connect timeout");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransferProgressEvent event) {
        int type = event.type;
        switch (type) {
            case 2:
                onPeerConnected();
                return;
            case 4: {
                // update progress view
                TransferAdapter adapter = this.transferAdapter;
                TransferItem item = (TransferItem) event.data;
                int position = adapter.items.indexOf(item) + adapter.listView.getHeaderViewsCount();
                int firstVisiblePosition = adapter.listView.getFirstVisiblePosition();
                if (position >= firstVisiblePosition && position <= adapter.listView.getLastVisiblePosition()) {
                    View childAt = adapter.listView.getChildAt(position - firstVisiblePosition);
                    if (childAt != null) {
                        Object tag = childAt.getTag();
                        if (tag instanceof ProgressViewHolder) {
                            ProgressViewHolder progressViewHolder = (ProgressViewHolder) tag;
                            int progress = item.progress;
                            // The progress bar is tagged with the adapter index, not the list
                            // position.
                            progressViewHolder.progressBar.setTag(position - adapter.listView.getHeaderViewsCount());
                            progressViewHolder.progressBar.setProgress(progress);
                            TextView statusView = progressViewHolder.statusText;
                            // Finished rows show a tick when sent and a view label when received,
                            // failed rows show failed, others the percentage, such as "42%".
                            if (progress == 100) {
                                if (item.outgoing) {
                                    statusView.setText(cn.tranpus.R.string.tick);
                                    return;
                                }
                                statusView.setText(com.explorer.file.manager.exfileexplorer.R.string.view);
                                return;
                            }
                            if (item.failed) {
                                statusView.setText(com.explorer.file.manager.exfileexplorer.R.string.failed);
                                return;
                            }
                            statusView.setText(item.progress + "%");
                        }
                    }
                }
                return;
            }
            case 5: {
                // A row changed state: the notification and list are refreshed, and the chat tip
                // is shown once while the session is still running.
                updateNotification();
                this.transferAdapter.notifyDataSetChanged();
                if (!this.chatTipShown && !this.sessionEnded && !isFinishing() && !finished) {
                    if (this.tipPopup == null) {
                        this.tipPopup = new TipPopup(this.context, 0.4F);
                        this.tipPopup.setText(this.context.getString(com.explorer.file.manager.exfileexplorer.R.string.room_popup_for_click_chat));
                        this.tipPopup.listener = this;
                    }
                    int[] location = new int[2];
                    this.chatLayout.getLocationOnScreen(location);
                    View contentView = this.tipPopup.getContentView();
                    // measure(0, 0) asks for the unconstrained size so the tip's height is known
                    // before it shows; placing it at the chat button's top minus that height puts
                    // it just above, so top 1800 with height 120 gives y 1680.
                    contentView.measure(0, 0);
                    int measuredHeight = contentView.getMeasuredHeight();
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tip points at the chat button from above and goes after 5 s
                            // (message 12); it is shown once.
                            tipPopup.showAtLocation(chatLayout, Gravity.NO_GRAVITY, location[0], location[1] - measuredHeight);
                            chatTipShown = true;
                            handler.sendEmptyMessageDelayed(12, 5000L);
                        }
                    });
                }
                TransferItem transferItem = (TransferItem) event.data;
                // An outgoing visible row hides the invite buttons and counts toward
                // completedCount unless it is of kind 1, the kind sendChatMessage creates.
                if (transferItem.outgoing && !transferItem.isHidden()) {
                    hideInviteButtons();
                    if (transferItem.kind != 1) {
                        this.completedCount++;
                        return;
                    }
                }
                return;
            }
            case 6:
                // Type 6 sets button state 3 (pick files) and type 19 state 4 (send more); both
                // hide the invite buttons and mark the guide shown.
                updateNotification();
                setSendMode(false);
                hideInviteButtons();
                this.transferAdapter.notifyDataSetChanged();
                markGuideShown();
                return;
            case 7: {
                // An invite or connection was turned down. The info's peer, or else the current
                // peer, gets inviteState 2; if it was the peer being connected, a toast chosen by
                // reason code 1 to 4, or a default for any other code, names it and the invite is
                // cleared. Discovery resumes, and in mode 1 the current peer is dropped.
                TransferEvent.Info info = (TransferEvent.Info) event.data;
                Peer peer = info.peer;
                if (peer == null) {
                    peer = this.currentPeer;
                }
                showChatPopup();
                if (peer != null) {
                    peer.inviteState = 2;
                    peer.inviting = false;
                    if (peer == this.receiverState.connectingPeer) {
                        this.receiverState.connectingPeer = null;
                        this.radarView.clearConnectingSender();
                        switch (info.reason.code) {
                            case 1:
                                IconTinter.toast(this.context, getString(
                                        com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connect_fail_for_rejection,
                                        peer.name));
                                break;
                            case 2:
                                IconTinter.toast(this.context, getString(
                                        com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connect_fail_for_friend_is_inviting_friends,
                                        peer.name));
                                break;
                            case 3:
                                IconTinter.toast(this.context, getString(
                                        com.explorer.file.manager.exfileexplorer.R.string.tshare_toast_send_others_latest_app,
                                        peer.name));
                                break;
                            case 4:
                                IconTinter.toast(this.context, getString(
                                        com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connect_fail_for_busy,
                                        peer.name));
                                break;
                            default:
                                IconTinter.toast(this.context, getString(
                                        com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connect_fail_for_friend_is_connected_with_others,
                                        peer.name));
                                break;
                        }
                        this.transferManager.clearInvite();
                    }
                }
                this.transferManager.setDiscovering(true);
                if (TransferState.getMode() == 1 && this.currentPeer != null) {
                    this.currentPeer = null;
                    this.radarView.clearConnectingSender();
                    return;
                }
                return;
            }
            case 9:
                // Type 9 accepts the peer and clears connectPending.
                this.connectPending = false;
                TransferManager.getInstance().accept((Peer) event.data);
                return;
            case 10: {
                // An outgoing message. A PeerMessage with no path gets its row's avatar and name
                // from the sender, or from the current peer; with no name found it returns here,
                // so the message is neither listed nor dispatched. Outgoing rows turn on the
                // scanning indicator, and the row is added on the UI thread unless finishing.
                BaseMessage msg = (BaseMessage) event.data;
                if (msg instanceof PeerMessage) {
                    PeerMessage peerMessage = (PeerMessage) msg;
                    if (TextUtils.isEmpty(peerMessage.path)) {
                        final TransferItem transferItem = peerMessage.item;
                        if (transferItem != null) {
                            boolean hasSender = peerMessage.sender != null;
                            transferItem.avatar = UserPrefs.resolveAvatar(
                                    hasSender ? peerMessage.sender.avatarIndex : this.transferAdapter.peerAvatar);
                            String name;
                            if (hasSender) {
                                name = peerMessage.sender.name;
                            } else if (this.currentPeer != null) {
                                name = this.currentPeer.name;
                            } else {
                                name = "";
                            }
                            if (TextUtils.isEmpty(name)) {
                                return;
                            }
                            transferItem.senderName = name;
                            if (transferItem.outgoing) {
                                this.mainLayout.setScanning(true);
                            }
                            if (isFinishing()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (TransferSessionActivity.this.isFinishing()) {
                                        return;
                                    }
                                    TransferSessionActivity.this.transferAdapter.addItem(transferItem);
                                }
                            });
                        }
                    }
                    // Messages go to their own target when set, else to the current peer.
                    if (peerMessage.target != null) {
                        this.transferManager.dispatchMessage(peerMessage.target, peerMessage);
                        return;
                    }
                    this.transferManager.dispatchMessage(this.currentPeer, peerMessage);
                    return;
                }
                this.transferManager.dispatchMessage(msg.target != null ? msg.target : this.currentPeer, msg);
                return;
            }
            case 12: {
                // A peer joined. Only peers past connectState 0 are handled: onJoined cancels
                // message 1, adds or invites a connected invited peer, enables sending and adds a
                // join note and a welcome line.
                final Peer joinedPeer = ((TransferEvent.Info) event.data).peer;
                if (joinedPeer.connectState != 0) {
                    RadarView radar = this.radarView;
                    Runnable onJoined = new Runnable() {
                        @Override
                        public final void run() {
                            TransferSessionActivity.this.handler.removeMessages(1);
                            if (joinedPeer.connectState == 2 && joinedPeer.inviteState == 3) {
                                if (joinedPeer.accepted) {
                                    TransferSessionActivity.this.transferManager.addPeer(joinedPeer);
                                } else if (!joinedPeer.inviting) {
                                    TransferSessionActivity.this.transferManager.invite(joinedPeer);
                                }
                            }
                            setSendButtonsEnabled(true);
                            TransferSessionActivity.this.transferAdapter.addItem(new TransferItem(TransferSessionActivity.this.getString(
                                    com.explorer.file.manager.exfileexplorer.R.string.tshare_transferring_tip_text_when_someone_joined,
                                    joinedPeer.name), 5));
                            TransferSessionActivity.this.addPeerMessage(
                                    TransferSessionActivity.this.getString(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title),
                                    UserPrefs.resolveAvatar(joinedPeer.avatarIndex), joinedPeer.name);
                        }
                    };
                    boolean animationEnded = false;
                    radar.joining = true;
                    // A running join animation is ended first, and RadarView.JoinRunnable is told so it can
                    // run onJoined.
                    if (radar.joinAnimator != null && radar.joinAnimator.isRunning()) {
                        radar.joinAnimator.end();
                        animationEnded = true;
                    }
                    ((Activity) radar.getContext()).runOnUiThread(new RadarView.JoinRunnable(radar, animationEnded, onJoined));
                    return;
                }
                return;
            }
            case 13: {
                // A connection failed: the peer returns to state 0 and stops being the connecting
                // peer, and in mode 1 discovery resumes. The current peer is dropped, with a toast
                // unless the user is inviting friends or picking files. Title, back icon and
                // layout are reset and the chat popup returns.
                this.receiverState.connecting = false;
                Peer failedPeer = (Peer) event.data;
                if (failedPeer == null) {
                    return;
                }
                failedPeer.connectState = 0;
                if (failedPeer == this.receiverState.connectingPeer) {
                    this.receiverState.connectingPeer = null;
                }
                if (TransferState.getMode() == 1) {
                    this.transferManager.setDiscovering(true);
                    if (failedPeer == this.currentPeer) {
                        this.radarView.clearConnectingSender();
                    }
                }
                if (failedPeer == this.currentPeer) {
                    this.currentPeer = null;
                    if (!this.inviteFriendsClicked && !this.pickingFiles) {
                        IconTinter.toast(this.context,
                                com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_connection_failed);
                    }
                }
                reportTransferStats(false, "connect failed");
                ((ImageView) this.backButton).setImageDrawable(getResources().getDrawable(cn.tranpus.R.drawable.icon_back));
                this.titleView.setText(com.explorer.file.manager.exfileexplorer.R.string.select_your_friend);
                this.mainLayout.onCancelConnect(null);
                showChatPopup();
                return;
            }
            case 14:
                // Type 14 refreshes the list and, with one device or none, breaks out to refresh
                // once more at the end.
                hideInviteButtons();
                this.transferAdapter.notifyDataSetChanged();
                if (this.transferManager.devices.size() <= 1) {
                    break;
                }
                return;
            case 15:
                break;
            case 18: {
                // A peer left: it is disconnected, a disconnect broadcast carrying its name goes
                // out in a live mode 3 session, and onDisconnected runs without a leave note.
                Peer leftPeer = (Peer) event.data;
                this.transferManager.disconnect(leftPeer);
                if (TransferState.getMode() == 3 && !this.sessionEnded) {
                    Intent intent = new Intent("ACTION_DISCONNECT");
                    intent.putExtra("extra_name", leftPeer.name);
                    sendBroadcast(intent);
                }
                onDisconnected(false);
                return;
            }
            case 19:
                setSendMode(true);
                hideInviteButtons();
                markGuideShown();
                return;
            case 20:
                return;
            case 22:
                // Type 22 connects to the peer even in group mode.
                connectToPeer((Peer) event.data, true);
                return;
            default:
                return;
        }
        this.transferAdapter.notifyDataSetChanged();
    }

    private void hideInviteButtons() {
        this.mainLayout.setScanning(false);
    }

    /**
     * true selects button state 4, false state 3; ignored after the session ended.
     */
    private void setSendMode(boolean running) {
        if (!this.sessionEnded) {
            setButtonState(running ? 4 : 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.inviteInProgress = false;
        // The hotspot that onPause stopped (mode 16) is restarted on returns to the receiving
        // screen, but not on the first resume and not while the write-settings guide is pending.
        if (this.resumedOnce && TransferState.usesHotspot() && TransferState.getMode() == 16 && this.sceneType == 2 && !this.guidePending) {
            TransferState.setMode(1);
            WifiHelper.getInstance().startHotspot(wifiManager, WifiUtil.createConfig(this));
        }
        this.resumedOnce = true;
        // Back from hotspot settings opened by a dialog: an enabled access point starts the
        // hotspot animation and the server, otherwise a failure toast shows.
        if (this.wifiApRequested) {
            this.wifiApRequested = false;
            if (WifiUtil.isApEnabled(wifiManager)) {
                this.mainLayout.playHotspotAnimation();
                prepareWifiInBackground();
                return;
            }
            IconTinter.toast(this, com.explorer.file.manager.exfileexplorer.R.string.open_wifi_ap_failed_hit);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiving side, idle in mode 1 with no transfer and no settings screen or guide in
        // progress, stops its hotspot when leaving the screen and records mode 16 for onResume.
        if (!this.wifiApRequested && !this.guidePending && TransferState.getMode() == 1
                && !TransferManager.getInstance().isTransferring() && this.sceneType == 2) {
            WifiHelper.getInstance().stopHotspot(wifiManager);
            TransferState.setMode(16);
        }
    }

    /**
     * The transfer server is started on a background thread through the Bolts task executor.
     */
    private void prepareWifiInBackground() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TransferManager.getInstance().startServer();
                return null;
            }
        });
    }

    private void onDisconnected(boolean peerLeft) {
        // Runs once per session: sessionEnded makes later calls return at once.
        if (this.sessionEnded) {
            return;
        }
        if (this.deviceSelectDialog != null) {
            DialogManager.dismiss(this.deviceSelectDialog);
        }
        this.mainLayout.setSendDataAndTimeEnabled(false);
        this.sessionEnded = true;
        this.exitingSession = false;
        setButtonState(2);
        // A leave note needs currentPeer, which is cleared only at the end of this method.
        if (peerLeft) {
            addSystemMessage(getString(com.explorer.file.manager.exfileexplorer.R.string.tshare_home_remote_left_the_connect_text,
                    this.currentPeer.name));
        }
        // The manager's session is reset, the radar marked finished and focused on its centre, and
        // discovery resumed; the finish button appears through button state 2.
        this.transferManager.resetSession();
        RadarView radar = this.radarView;
        radar.finished = true;
        radar.focus(radar.center);
        this.titleView.setText(getString(androidx.appcompat.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText));
        this.transferManager.setDiscovering(true);
        this.mainLayout.setScanning(false);
        this.messageContainer.removeAllViews();
        cleanupDialogs();
        // If Wi-Fi is still connected, HotspotManager is enabled again.
        if (WifiConnectUtil.isWifiConnected(this.wifiManager, this.connectivityManager)) {
            HotspotManager.enable(this.context);
        }
        this.currentPeer = null;
    }

    final void addSystemMessage(String message) {
        // System notes appear only in mode 3, as rows of kind 5.
        if (TransferState.getMode() != 3) {
            return;
        }
        this.transferAdapter.addItem(new TransferItem(message, 5));
    }

    private void sendChatMessage(String message) {
        // Clearing the box first makes the TextWatcher switch back to the send-file icon. The
        // local row is kind 1 with this user's avatar and name, and the text goes out with no
        // target or extras.
        this.chatInput.setText("");
        TransferItem transferItem = new TransferItem(message, 1);
        transferItem.avatar = UserPrefs.getAvatarIndex(this.context);
        transferItem.senderName = UserPrefs.getUserName(this.context);
        this.transferAdapter.addItem(transferItem);
        this.transferManager.sendText(message, null, null);
    }

    final void setCurrentPeerFlag(boolean value) {
        // Called by ConnectionStateCallback as the link goes up or down.
        if (this.currentPeer != null) {
            this.currentPeer.active = value;
        }
    }

    private void onPeerConnected() {
        // Needs a current peer and does nothing without one.
        if (this.currentPeer == null) {
            return;
        }
        dismissChatPopup();
        WifiHelper.getInstance().restoreWifi(this.context);
        this.handler.removeMessages(9);
        this.currentPeer.joined = true;
        SessionHelper.record(this.currentPeer);
        this.receiverState.stopScan();
        this.transferManager.join(this.currentPeer);
        this.transferManager.setDiscovering(true);
        // A fresh connection callback replaces the old one, which is detached so it cannot act on
        // this screen any more.
        if (this.connectionCallback != null) {
            this.connectionCallback.detach();
            this.connectionCallback = null;
        }
        this.connectionCallback = new ConnectionStateCallback(this);
        TransferManager.registerCallback(this.currentPeer, this.connectionCallback);
        this.handler.removeMessages(8);
        if (!inBackground) {
            IconTinter.toast(this.context,
                    getString(com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_xx_connected, this.currentPeer.name));
        }
        // connectPending lets flushPendingTransfers mark unfinished rows if the peer later leaves;
        // sessionEnded is cleared so the session counts as live again.
        this.connectPending = true;
        this.sessionEnded = false;
        this.receiverState.connectingPeer = null;
        this.mainLayout.setRadarActive(false);
        this.currentPeer.connectState = 3;
        Context context = this.context;
        String peerId = this.currentPeer.id;
        if (!TextUtils.isEmpty(peerId)) {
            // remember every peer this device has connected to
            SharedPreferences sharedPreferences = context.getSharedPreferences("TShare", Context.MODE_PRIVATE);
            // The stored set is copied before adding, since a set returned by getStringSet must
            // not be modified; a missing set starts empty.
            Set<String> stringSet = sharedPreferences.getStringSet("u", null);
            if (stringSet == null) {
                stringSet = new HashSet<>();
            } else {
                stringSet = new HashSet<>(stringSet);
            }
            stringSet.add(peerId);
            sharedPreferences.edit().putStringSet("u", stringSet).apply();
        }
        if (TransferState.getMode() != 3) {
            this.receiverState.stopScan();
            this.mainLayout.startTransfer();
        }
        setButtonState(3);
        this.titleView.setText(getString(androidx.appcompat.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText));
        this.transferAdapter.hostAvatarPath = UserPrefs.getAvatarPath(this);
        TransferAdapter adapter = this.transferAdapter;
        AvatarDrawable avatarDrawable = new AvatarDrawable(this, UserPrefs.getAvatarIndex(this.context), UserPrefs.getUserName(this));
        // The adapter gets this user's drawn avatar and the peer's resolved avatar for chat rows.
        int peerAvatar = UserPrefs.resolveAvatar(this.currentPeer.avatarIndex);
        adapter.hostAvatar = avatarDrawable;
        adapter.peerAvatar = peerAvatar;
        TransferState.markConnected();
        // On reconnects the speed and time display is turned on; the first connection on the
        // sending side, or while exitingSession is set, posts message 7 to send queued files.
        if (this.connectedOnce) {
            this.mainLayout.setSendDataAndTimeEnabled(true);
        }
        if (!this.connectedOnce && (this.exitingSession || this.sceneType == 1)) {
            this.exitingSession = false;
            this.handler.sendEmptyMessage(7);
        }
        this.connectedOnce = true;
        onSessionStarted();
    }

    private void startExternalActivity(final String action, final Uri uri, final int requestCode) {
        // FLAG_ACTIVITY_CLEAR_TOP is added; if no activity handles the action, nothing opens and
        // the calling dialog stays up.
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (uri != null) {
            intent.setData(uri);
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // ignored
        }
    }

    private void showExitDialog() {
        // Built once. Confirm marks wifiApRequested so onResume checks the access point, opens
        // hotspot settings, closes the dialog and toasts a hint 300 ms later; cancel just closes
        // it. Nothing is shown after finish().
        if (this.exitDialog == null) {
            this.exitDialog = new ExitConfirmDialog(this);
            this.exitDialog.listener = new ExitConfirmDialog.Listener() {
                @Override
                public final void onConfirm() {
                    wifiApRequested = true;
                    WifiUtil.openApSettings(TransferSessionActivity.this);
                    DialogManager.dismiss(exitDialog);
                    TransferSessionActivity.showHotspotHint(TransferSessionActivity.this);
                }

                @Override
                public final void onCancel() {
                    exitDialog.dismiss();
                }
            };
        }
        if (this.finished) {
            return;
        }
        DialogManager.show(this.exitDialog);
    }

    private void animateChatBar(Boolean showChat) {
        // Showing the chat bar raises the keyboard and swaps the button bar for it over 200 ms;
        // hiding swaps back with the keyboard closed.
        if (showChat) {
            toggleKeyboard(true);
            ViewAnimator.switchViews(bottomButtonLayout, chatBarLayout, 200, 0, 0);
            return;
        }
        toggleKeyboard(false);
        ViewAnimator.switchViews(chatBarLayout, bottomButtonLayout, 50, 150, 50);
    }

    private void setButtonState(int state) {
        // Repeating the current state does nothing; an open chat bar is closed before any change.
        if (this.buttonState == state) {
            return;
        }
        int previous = this.buttonState;
        this.buttonState = state;
        if (this.chatBarLayout.getVisibility() == View.VISIBLE) {
            animateChatBar(false);
        }
        switch (state) {
            case 1: {
                if (this.buttonAnimator != null) {
                    this.buttonAnimator.cancel();
                }
                // State 1 slides the bar down by bottomButtonOffset over 400 ms, then hides the
                // chat layout.
                this.buttonAnimator = ObjectAnimator.ofFloat(this.bottomButtonView, "translationY", new float[]{this.bottomButtonOffset});
                this.buttonAnimator.setDuration(400L);
                this.buttonAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        chatLayout.setVisibility(View.GONE);
                    }
                });
                this.buttonAnimator.start();
                break;
            }
            case 2: {
                // State 2 widens the finish button from 0 to its measured width over 300 ms, made
                // visible as the animation starts; with a width of 240 px it is 120 px halfway
                // through.
                ValueAnimator widthAnimator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(300L);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        float animatedFraction = animation.getAnimatedFraction();
                        ViewGroup.LayoutParams layoutParams = finishButtonLayout.getLayoutParams();
                        layoutParams.width = (int) (finishButtonWidth * animatedFraction);
                        finishButtonLayout.setLayoutParams(layoutParams);
                    }
                });
                widthAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationStart(Animator animation) {
                        finishButtonLayout.setVisibility(View.VISIBLE);
                    }
                });
                widthAnimator.start();
                return;
            }
            case 3:
                // Coming from state 4, state 3 keeps the current label and layout.
                if (previous == 4) {
                    return;
                }
                this.sendButton.setText(com.explorer.file.manager.exfileexplorer.R.string.pick_files_title);
                this.chatLayout.setVisibility(View.VISIBLE);
                // From state 1 the finish button is collapsed to width 0 and the bar slides back
                // up to its place.
                if (previous == 1) {
                    if (this.buttonAnimator != null) {
                        this.buttonAnimator.cancel();
                    }
                    ViewGroup.LayoutParams layoutParams = this.finishButtonLayout.getLayoutParams();
                    layoutParams.width = 0;
                    this.finishButtonLayout.setLayoutParams(layoutParams);
                    this.buttonAnimator = ObjectAnimator.ofFloat(this.bottomButtonView, "translationY", new float[]{0.0F});
                    this.buttonAnimator.setDuration(400L);
                    this.buttonAnimator.start();
                    return;
                }
                // From state 2 the finish button shrinks from full width back to 0.
                if (previous == 2) {
                    ValueAnimator widthAnimator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(300L);
                    widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator animation) {
                            float animatedFraction = 1.0F - animation.getAnimatedFraction();
                            ViewGroup.LayoutParams layoutParams = finishButtonLayout.getLayoutParams();
                            layoutParams.width = (int) (finishButtonWidth * animatedFraction);
                            finishButtonLayout.setLayoutParams(layoutParams);
                        }
                    });
                    widthAnimator.start();
                    return;
                }
                break;
            case 4:
                this.sendButton.setText(com.explorer.file.manager.exfileexplorer.R.string.send_more);
                return;
            default:
                break;
        }
    }

    final void removePeerView(Peer peer) {
        // Every container child is an app panel tagged with its Peer; the first whose tag is the
        // same object or has the same id is removed, and an open friend app dialog for that peer
        // is closed.
        String peerId = peer.id;
        int childCount = this.messageContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = this.messageContainer.getChildAt(i);
            Peer tag = (Peer) childAt.getTag();
            if (tag == peer || TextUtils.equals(tag.id, peerId)) {
                this.messageContainer.removeView(childAt);
                break;
            }
        }
        if (this.friendAppDialog != null && this.friendAppDialog.isShowing()
                && TextUtils.equals(this.friendAppDialog.peer.id, peerId)) {
            DialogManager.dismiss(this.friendAppDialog);
        }
    }

    final void updateTitleForCount(int peerCount) {
        // peerCount includes this device (PeerListEvent adds one). No devices in the manager ends
        // the session; more than two in mode 3 shows the group title with the count, so two others
        // give 3; otherwise the plain title. Zero or less changes nothing.
        if (peerCount > 0) {
            if (this.transferManager.devices.size() == 0) {
                onDisconnected(false);
                return;
            }
            if (peerCount > 2 && TransferState.getMode() == 3) {
                this.titleView.setText(getString(com.explorer.file.manager.exfileexplorer.R.string.room_title_group,
                        peerCount));
                return;
            }
            this.titleView.setText(getString(androidx.appcompat.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText));
        }
    }

    private void updateAcceptState(Peer peer, int state) {
        // Stores the share state on the matching panel's peer; an accepted request (1) from a peer
        // without app-share support relabels its button.
        int childCount = this.messageContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = this.messageContainer.getChildAt(i);
            Peer tag = (Peer) childAt.getTag();
            if (tag == peer || TextUtils.equals(tag.id, peer.id)) {
                tag.shareState = state;
                if (state == 1 && !PeerCheck.supportsAppShare(peer)) {
                    ((TextView) childAt.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt))
                            .setText(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_btn_text_after_reply_ok);
                }
                return;
            }
        }
    }

    @Override
    public final void sendFilesToPeer(Peer peer, ArrayList<AppStore.Item> apps) {
        TransferManager manager = this.transferManager;
        // Sending the chosen apps runs on the background executor.
        BackgroundExecutor.getInstance().execute(new TransferManager.SendAppsTask(manager, peer, apps));
    }

    @Override
    public final void updateSpeed(long speed) {
        MainLayout layout = this.mainLayout;
        // Converts bytes per second to megabytes with one decimal, truncated: 3,500,000 gives
        // 3.337, times 10 is 33.37, cut to 33, so "3.3". A pending update is replaced, nothing is
        // sent unless the display is enabled, and the scanning indicator turns on if off.
        layout.handler.removeMessages(4);
        if (layout.sendDataAndTimeEnabled) {
            layout.handler.sendMessage(layout.handler.obtainMessage(4,
                    String.valueOf((int) (speed * 1.0F / 1.048576E06F * 10.0F) / 10.0F)));
            if (!layout.scanning) {
                layout.setScanning(true);
            }
        }
    }

    @Override
    public final void onClickClosePopupwindow(PopupWindow popupWindow) {
        popupWindow.dismiss();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages are dropped once finishing. 2 sets radar scanning by mode, 3 deactivates the
        // radar, 6 checks for no receivers, 7 sends queued files, 8 removes a visible peer, 9 sets
        // radar mode 1, 12 closes the tip; other codes return false.
        if (isFinishing()) {
            return false;
        }
        switch (message.what) {
            case 2:
                if (TransferState.getMode() == 3) {
                    this.radarView.setScanning(false);
                } else {
                    this.radarView.setScanning(true);
                }
                return true;
            case 3:
                this.mainLayout.setRadarActive(false);
                return true;
            case 6:
                if (!this.radarView.hasPeers()) {
                    this.mainLayout.checkNoReceiverTimeout();
                }
                return true;
            case 7:
                if (this.currentPeer != null && TransferState.getMode() == 3) {
                    // Needs a current peer in mode 3: one device gets the files directly, several
                    // open the chooser, none does nothing.
                    ArrayList<Peer> devices = this.transferManager.devices;
                    int size = devices.size();
                    if (size == 1) {
                        this.transferManager.sendFilesTo(this.context, devices.get(0));
                    } else if (size > 1) {
                        showDeviceSelect();
                    }
                }
                return true;
            case 8: {
                Peer peer = (Peer) message.obj;
                if (peer.visible) {
                    this.radarView.removePeer(peer);
                    if (TransferState.getMode() == 1 && !this.radarView.hasPeers()) {
                        this.mainLayout.checkNoReceiverTimeout();
                    }
                }
                return true;
            }
            case 9:
                this.radarView.setMode(1);
                return true;
            case 12:
                dismissTipPopup();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isDestroyed() {
        return finished;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("WrongConstant")
    public void onEventMainThread(HotspotStateEvent event) {
        // Types 1 and 3 are hotspot failures: the layout shows an error and the exit dialog offers
        // the hotspot settings.
        int type = event.type;
        if (type == 1) {
            this.mainLayout.showConnectionError();
            showExitDialog();
            return;
        }
        if (type == 2) {
            // Type 2 carries a result: SUCCESS starts the server; GUIDE shows the write-settings
            // guide, whose confirm opens the settings page with request 18 and whose cancel shows
            // the error; any other result schedules ReceiverState message 5 after a second and
            // posts StateChangedEvent 2.
            HotspotState.Result result = (HotspotState.Result) event.data;
            if (HotspotState.Result.SUCCESS == result) {
                prepareWifiInBackground();
                return;
            }
            if (HotspotState.Result.GUIDE == result) {
                this.guidePending = true;
                if (this.guideDialog == null) {
                    this.guideDialog = new GuideDialog(this);
                    this.guideDialog.listener = new GuideDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            startExternalActivity(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()), 18);
                        }

                        @Override
                        public void onCancel() {
                            guidePending = false;
                            DialogManager.dismiss(guideDialog);
                            mainLayout.showConnectionError();
                        }
                    };
                }
                DialogManager.show(this.guideDialog);
                return;
            }
            ReceiverState receiver = this.receiverState;
            if (receiver.handler != null) {
                receiver.handler.sendEmptyMessageDelayed(5, 1000L);
            }
            EventBus.getDefault().post(new StateChangedEvent(2));
            return;
        }
        if (type == 3) {
            this.mainLayout.showConnectionError();
            showExitDialog();
            return;
        }
        if (type == 4) {
            // Type 4 on Oreo and later is a local-only hotspot: the server starts, the reservation
            // is kept for onDestroy, the SSID becomes the host name, and a QR code is built off
            // the UI thread and shown on it.
            if (OsVersion.isOreoOrLater()) {
                prepareWifiInBackground();
                WifiManager.LocalOnlyHotspotReservation reservation = (WifiManager.LocalOnlyHotspotReservation) event.data;
                if (reservation != null) {
                    this.hotspotReservation = reservation;
                    WifiConfiguration wifiConfiguration = reservation.getWifiConfiguration();
                    this.mainLayout.updateHostName(wifiConfiguration.SSID, false);
                    String preSharedKey = wifiConfiguration.preSharedKey;
                    Task.callInBackground(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() throws Exception {
                            // A Wi-Fi QR code (the format phone cameras join from): the hotspot's name and key.
                            String escape = "([\\\\;,:\"])";
                            // Backslash, semicolon, comma, colon and double quote are escaped with
                            // a backslash in both fields, so an SSID of a;b is written a\;b.
                            BitMatrix matrix = new QRCodeWriter().encode("WIFI:T:WPA;S:" + wifiConfiguration.SSID.replaceAll(escape, "\\\\$1")
                                    + ";P:" + preSharedKey.replaceAll(escape, "\\\\$1") + ";;", BarcodeFormat.QR_CODE, 360, 360);
                            int size = matrix.getWidth();
                            int[] pixels = new int[size * size];
                            for (int i = 0; i < pixels.length; i++) {
                                // Pixels are filled row by row: index i is column i % size and row
                                // i / size, so with size 360 index 361 is the pixel at (1, 1).
                                pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
                            }
                            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
                        }
                    }).onSuccess(new Continuation() {
                        @Override
                        public Object then(Task task) throws Exception {
                            mainLayout.setQrScanImage((Bitmap) task.getResult());
                            mainLayout.qrCodeLayout.setVisibility(View.VISIBLE);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
                return;
            }
        } else if (type == 5) {
            // Type 5 asks the user to turn on the hotspot; confirm opens the settings and marks
            // wifiApRequested, cancel shows the error.
            if (this.hotspotPromptDialog == null) {
                this.hotspotPromptDialog = new HotspotPromptDialog(this);
                this.hotspotPromptDialog.listener = new HotspotPromptDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        wifiApRequested = true;
                        WifiUtil.openApSettings(TransferSessionActivity.this);
                        DialogManager.dismiss(hotspotPromptDialog);
                    }

                    @Override
                    public void onCancel() {
                        DialogManager.dismiss(hotspotPromptDialog);
                        mainLayout.showConnectionError();
                    }
                };
            }
            if (!this.finished) {
                DialogManager.show(this.hotspotPromptDialog);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StateChangedEvent event) {
        // State 0 enables retry and sets radar mode 1, restarting the radar only when it has
        // peers.
        if (event.state == 0) {
            if (this.radarView.hasPeers()) {
                refreshRadar();
            }
            this.mainLayout.setRetryButtonEnabled(true);
            this.radarView.setMode(1);
            return;
        }
        if (event.state == 2) {
            // State 2 shows the no-receiver state on the UI thread unless finishing.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (TransferSessionActivity.this.isFinishing()) {
                        return;
                    }
                    TransferSessionActivity.this.mainLayout.setNoReceiverState(true);
                }
            });
            return;
        }
        if (event.state == 1) {
            // State 1 disables retry, sets radar mode 2 and restarts the radar.
            this.mainLayout.setRetryButtonEnabled(false);
            this.radarView.setMode(2);
            refreshRadar();
            return;
        }
        if (event.state == 3) {
            // States 3 and 4 replace any alert with a non-cancelable one: 3 opens Wi-Fi settings
            // (request 14), 4 the hotspot settings, and the other button finishes the screen.
            // Closing it refreshes radar scanning a second later.
            if (this.alertDialog != null) {
                DialogManager.dismiss(this.alertDialog);
            }
            if (!finished) {
                this.alertDialog = new AlertDialogBuilder(this)
                        .setMessage(androidx.appcompat.R.style.Widget_AppCompat_SeekBar_Discrete)
                        .setPositiveButton(androidx.appcompat.R.style.Widget_AppCompat_Spinner_DropDown,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startExternalActivity(Settings.ACTION_WIFI_SETTINGS, null, 14);
                            }
                        })
                        .setNegativeButton(androidx.appcompat.R.style.Widget_AppCompat_Spinner, new FinishClickListener());
                this.alertDialog.setCancelable(false);
                this.alertDialog.setOnDismissListener(new RadarRefreshListener());
                DialogManager.show(this.alertDialog);
            }
            return;
        }
        if (event.state == 4) {
            if (this.alertDialog != null) {
                DialogManager.dismiss(this.alertDialog);
            }
            if (!finished) {
                this.alertDialog = new AlertDialogBuilder(this)
                        .setMessage(androidx.appcompat.R.style.Widget_AppCompat_SeekBar)
                        .setPositiveButton(androidx.appcompat.R.style.Widget_AppCompat_Spinner_DropDown,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WifiUtil.openApSettings(TransferSessionActivity.this);
                            }
                        })
                        .setNegativeButton(androidx.appcompat.R.style.Widget_AppCompat_Spinner, new FinishClickListener());
                this.alertDialog.setCancelable(false);
                this.alertDialog.setOnDismissListener(new RadarRefreshListener());
                DialogManager.show(this.alertDialog);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerLeftEvent event) {
        Peer peer = event.peer;
        // A friend app dialog showing the departing peer is closed, and so is any share dialog.
        if (this.friendAppDialog != null && this.friendAppDialog.isShowing()) {
            Peer shownPeer = this.friendAppDialog.peer;
            if (peer == shownPeer || TextUtils.equals(peer.id, shownPeer.id)) {
                DialogManager.dismiss(this.friendAppDialog);
            }
        }
        if (this.shareDialog != null) {
            this.shareDialog.dismiss();
        }
        int size = this.transferManager.devices.size();
        // In mode 3 with devices left, the plain title returns.
        if (TransferState.getMode() == 3 && size > 0) {
            this.titleView.setText(getString(androidx.appcompat.R.style.Base_Widget_AppCompat_Light_ActionBar_TabText));
        }
        // In mode 1 the event is ignored for a null peer, or, with a hotspot, for a peer that is
        // not current and was never invited.
        if (TransferState.getMode() == 1
                && (peer == null || peer != this.currentPeer && TransferState.usesHotspot() && peer.inviteState == 0)) {
            return;
        }
        boolean notified;
        // A leave note is added when the peer's showLeaveTip is set; notified then keeps
        // flushPendingTransfers from adding a second note.
        if (peer.showLeaveTip) {
            addSystemMessage(getString(com.explorer.file.manager.exfileexplorer.R.string.tshare_home_remote_left_the_connect_text,
                    peer.name));
            notified = true;
        } else {
            notified = false;
        }
        removePeerView(peer);
        handlePeerStateChange(peer, true);
        if (peer == this.receiverState.connectingPeer) {
            this.transferManager.setDiscovering(true);
            this.receiverState.connectingPeer = null;
        }
        // When the session, current or target peer is affected: the scanning indicator stops, the
        // session is flushed once no peers remain (or, in group mode, no devices), outside mode 3
        // the current peer is dropped, and sendDataDone is set.
        if (TransferState.getMode() == 3 || peer == this.currentPeer || peer == this.receiverState.targetPeer) {
            this.mainLayout.setScanning(false);
            if (this.transferManager.peers.size() == 0
                    || this.transferManager.groupMode && this.transferManager.devices.size() == 0) {
                flushPendingTransfers(!notified);
            }
            if (peer == this.currentPeer && TransferState.getMode() != 3) {
                this.currentPeer = null;
            }
            this.sendDataDone = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerConnectedEvent event) {
        // A peer connected: the centre views are hidden, transfer mode starts and the buttons move
        // to state 3.
        SessionStats.stop();
        dismissChatPopup();
        MainLayout layout = this.mainLayout;
        layout.centerImage.setVisibility(View.GONE);
        layout.hintView.setVisibility(View.GONE);
        layout.statusText.setVisibility(View.GONE);
        this.mainLayout.setRadarActive(false);
        this.mainLayout.startTransfer();
        TransferState.markConnected();
        setButtonState(3);
        Peer peer = event.peer;
        // The labelled block lets the hotspot case below skip the rest of the join handling with
        // break handled. Nothing inside runs while an invite is in progress, for a null peer, or
        // for one already joined.
        handled: {
            if (!this.inviteInProgress && peer != null && !peer.joined) {
                peer.accepted = true;
                // Outside mode 3, a group-owner peer is adopted as current, target and connecting
                // peer (the manager's copy if addPeer returns one) and handled as connected at
                // once; any other peer goes through connectToPeer with force.
                if (TransferState.getMode() != 3) {
                    if (peer == this.receiverState.connectingPeer) {
                        this.receiverState.connectingPeer = null;
                    }
                    if (peer.groupOwner) {
                        peer.inviteState = 3;
                        this.receiverState.targetSsid = null;
                        this.radarView.setConnectingSender(peer);
                        Peer added = this.transferManager.addPeer(peer);
                        if (added != null) {
                            peer = added;
                        }
                        this.currentPeer = peer;
                        this.receiverState.targetPeer = peer;
                        this.receiverState.connectingPeer = peer;
                        this.transferManager.join(peer);
                        onPeerConnected();
                    } else {
                        connectToPeer(peer, true);
                    }
                } else {
                    // In mode 3 with a hotspot and no group, the manager connects the peer and the
                    // join steps are skipped. Otherwise the peer is added: the first becomes
                    // current and connected, later ones are joined under a group title of devices
                    // plus one, so 2 devices give 3. A join event and note follow and broadcasting
                    // starts.
                    if (TransferState.usesHotspot() && !this.transferManager.groupMode) {
                        this.transferManager.connect(peer, false);
                        break handled;
                    }
                    this.transferManager.addPeer(peer);
                    int size = this.transferManager.peers.size();
                    if (size == 1) {
                        this.currentPeer = peer;
                        onPeerConnected();
                    } else if (size > 1) {
                        this.transferManager.join(peer);
                        this.titleView.setText(getString(com.explorer.file.manager.exfileexplorer.R.string.room_title_group,
                                this.transferManager.devices.size() + 1));
                        if (!inBackground) {
                            IconTinter.toast(this.context,
                                    getString(com.explorer.file.manager.exfileexplorer.R.string.tshare_home_toast_xx_connected, peer.name));
                        }
                    }
                    TransferManager manager = this.transferManager;
                    manager.postEvent(new PeerJoinEvent(peer, 1));
                    manager.setBroadcasting(true);
                    addSystemMessage(getString(com.explorer.file.manager.exfileexplorer.R.string.tshare_transferring_tip_text_when_someone_joined,
                            peer.name));
                }
                peer.joined = true;
                // Broadcasting also starts on hotspot state 15 or in group mode.
                if (TransferState.getHotspotState() == 15 || this.transferManager.groupMode) {
                    this.transferManager.setBroadcasting(true);
                }
            }
        }
        // Sending is enabled and a welcome line for the event's peer is added (addPeerMessage
        // skips repeats); the back button becomes a close icon.
        setSendButtonsEnabled(true);
        addPeerMessage(getString(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse),
                UserPrefs.resolveAvatar(event.peer.avatarIndex), event.peer.name);
        if (this.closeIcon == null) {
            this.closeIcon = IconTinter.tintedBitmap(this.context, cn.tranpus.R.drawable.icon_close_search, Color.parseColor("#ffffff"));
        }
        ((ImageView) this.backButton).setImageBitmap(this.closeIcon);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerUpdateEvent event) {
        Peer peer = event.peer;
        // Only in mode 1 is an updated peer taken off the radar.
        if (TransferState.getMode() == 1) {
            handlePeerStateChange(peer, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerFoundEvent event) {
        // Only the sending side reacts: in mode 1 the peer is drawn, and with a hotspot the first
        // found peer becomes current when none is set.
        if (sceneType == 1) {
            Peer peer = event.peer;
            if (TransferState.getMode() == 1) {
                updatePeerView(peer);
            }
            if (TransferState.usesHotspot() && this.currentPeer == null) {
                this.currentPeer = peer;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendAppEvent event) {
        // Peers with app-share support get a panel driven by request and reply; others get one
        // panel as soon as their app count is known, only while TransferGuard is inactive and the
        // session is live.
        if (PeerCheck.supportsAppShare(event.peer)) {
            Peer peer = event.peer;
            int appCount = event.appCount;
            if (PeerCheck.supportsAppShare(peer)) {
                int childCount = messageContainer.getChildCount();
                int i = 0;
                View currentView;
                // Looks for this peer's panel; the Integer tag on its button holds the last app
                // count shown, and an unchanged count ends here.
                while (true) {
                    if (i >= childCount) {
                        currentView = null;
                        break;
                    }
                    currentView = messageContainer.getChildAt(i);
                    Peer tag = (Peer) currentView.getTag();
                    int shownCount = (Integer) currentView.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt)
                            .getTag();
                    boolean samePeer = tag == peer || TextUtils.equals(tag.id, peer.id);
                    if (samePeer && shownCount == appCount) {
                        return;
                    }
                    if (samePeer) {
                        break;
                    }
                    i++;
                }
                // A negative count adds a panel whose button sends an app-list request (action 0)
                // and then shows a waiting label.
                if (appCount < 0) {
                    View appPanel = getLayoutInflater()
                            .inflate(com.explorer.file.manager.exfileexplorer.R.layout.layout_room_msg_others_apk, messageContainer,
                            false);
                    appPanel.setTag(peer);
                    ((CircleImageView) appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivAvatar))
                            .setImageDrawable(new AvatarDrawable(this, UserPrefs.resolveAvatar(peer.avatarIndex), peer.name));
                    ((TextView) appPanel.findViewById(cn.tranpus.R.id.tvItemTitle)).setText(peer.name);
                    ((TextView) appPanel.findViewById(cn.tranpus.R.id.tvItemContent))
                            .setText(cn.tranpus.R.string.look_friend_app_desc);
                    TextView tvGetIt = (TextView) appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt);
                    tvGetIt.setText(cn.tranpus.R.string.look_friend_app);
                    tvGetIt.setTag(appCount);
                    appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    transferManager.sendRequest(new ChatMessage(0, null, peer, null));
                                    ((TextView) v).setText(com.explorer.file.manager.exfileexplorer.R.string.room_request_share_app_waiting);
                                }
                            });
                    messageContainer.addView(appPanel);
                    // Left, top and right padding are zeroed, keeping the bottom padding.
                    transferListView.setPadding(0, 0, 0, transferListView.getPaddingBottom());
                    return;
                }
                // A reply with a count updates the existing panel and stores the new count: 0
                // switches the button to a share offer, any other count shows the number and opens
                // the friend app popup.
                if (peer != null && appCount >= 0 && currentView != null) {
                    currentView.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt).setTag(appCount);
                    IconTinter.toast(this, cn.tranpus.R.string.request_friend_app_success);
                    if (appCount == 0) {
                        ((TextView) currentView.findViewById(cn.tranpus.R.id.tvItemContent))
                                .setText(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_desc_help_friend_get_more_apps);
                        TextView share = (TextView) currentView.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt);
                        share.setText(cn.tranpus.R.string.share);
                        share.setOnClickListener(new ShareClickListener(peer));
                        if (this.shareDialog != null) {
                            this.shareDialog.dismiss();
                        }
                        return;
                    }
                    ((TextView) currentView.findViewById(cn.tranpus.R.id.tvItemContent))
                            .setText(getString(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_desc_he_has_x_apps,
                            appCount));
                    TextView getIt = (TextView) currentView.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt);
                    getIt.setText(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_btn_text_after_reply_ok);
                    getIt.setOnClickListener(new FriendAppsClickListener(peer));
                    if (this.shareDialog != null) {
                        this.shareDialog.dismiss();
                    }
                    showFriendAppPopup(peer);
                    return;
                }
                return;
            }
            return;
        }
        if (!TransferGuard.isActive(this.context)) {
            Peer peer = event.peer;
            int appCount = event.appCount;
            if (!this.sessionEnded) {
                // A peer gets at most one panel here; a count of 0 offers sharing, otherwise the
                // count is shown and the button opens the popup.
                int childCount = messageContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    Peer tag = (Peer) messageContainer.getChildAt(i).getTag();
                    if (tag == peer || TextUtils.equals(tag.id, peer.id)) {
                        return;
                    }
                }
                View appPanel = getLayoutInflater()
                        .inflate(com.explorer.file.manager.exfileexplorer.R.layout.layout_room_msg_others_apk, messageContainer, false);
                appPanel.setTag(peer);
                ((CircleImageView) appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.ivAvatar))
                        .setImageDrawable(new AvatarDrawable(this, UserPrefs.resolveAvatar(peer.avatarIndex), peer.name));
                ((TextView) appPanel.findViewById(cn.tranpus.R.id.tvItemTitle)).setText(peer.name);
                if (appCount == 0) {
                    ((TextView) appPanel.findViewById(cn.tranpus.R.id.tvItemContent))
                            .setText(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_desc_help_friend_get_more_apps);
                    TextView textView = (TextView) appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt);
                    textView.setText(cn.tranpus.R.string.share);
                    textView.setOnClickListener(new ShareClickListener(peer));
                } else {
                    ((TextView) appPanel.findViewById(cn.tranpus.R.id.tvItemContent))
                            .setText(getString(com.explorer.file.manager.exfileexplorer.R.string.room_get_others_apk_desc_he_has_x_apps,
                            appCount));
                    appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt)
                            .setOnClickListener(new FriendAppsClickListener(peer));
                }
                appPanel.findViewById(com.explorer.file.manager.exfileexplorer.R.id.tvGetIt).setTag(appCount);
                messageContainer.addView(appPanel);
                transferListView.setPadding(0, 0, 0, transferListView.getPaddingBottom());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendRequestEvent event) {
        Peer owner = event.owner;
        Peer sender = event.sender;
        Peer target = event.target;
        int action = event.action;
        ArrayList<String> paths = event.paths;
        // Ignored after the session ended or without sender and target. A request meant for
        // another device is relayed to that peer when it has a channel.
        if (!this.sessionEnded && sender != null && target != null) {
            if (!TextUtils.equals(target.id, AccountHelper.getDeviceId(this.context))) {
                Peer knownPeer = this.transferManager.findPeer(target);
                if (knownPeer.channel != null) {
                    knownPeer.sendRequest(new ChatMessage(action, sender, target, paths));
                }
                return;
            }
            // Action 0 asks this user to share the app list; a repeat from the sender whose dialog
            // is up is ignored, otherwise the old alert is replaced. Reject and cancel answer 2,
            // the positive button answers 1.
            switch (action) {
                case 0:
                    if (this.alertDialog != null && this.alertDialog.isShowing()) {
                        if (TextUtils.equals(sender.id, this.lastRequestPeerId)) {
                            return;
                        }
                        DialogManager.dismiss(this.alertDialog);
                    }
                    if (!this.finished) {
                        this.alertDialog = new AlertDialogBuilder(this)
                                .setTitleRes(com.explorer.file.manager.exfileexplorer.R.string.room_request_share_app_dialog_title)
                                .setMessageText(getString(com.explorer.file.manager.exfileexplorer.R.string.room_request_share_app_dialog_content,
                                sender.name))
                                .setNegativeText(getString(com.explorer.file.manager.exfileexplorer.R.string.reject),
                                new RequestReply(sender, 2))
                                .setPositiveButton(androidx.appcompat.R.style.Base_Theme_AppCompat_DialogWhenLarge,
                                new RequestReply(sender, 1));
                        this.alertDialog.setOnCancelListener(new RequestReply(sender, 2));
                        DialogManager.show(this.alertDialog);
                        this.lastRequestPeerId = sender.id;
                        return;
                    }
                    break;
                case 1:
                    // Action 1 is an acceptance: the panel is updated and, for an owner without
                    // app-share support, the popup opens.
                    updateAcceptState(sender, 1);
                    if (!PeerCheck.supportsAppShare(owner)) {
                        showFriendAppPopup(sender);
                        return;
                    }
                    break;
                case 2:
                    // Action 2 is a rejection: the panel is marked, a note is added and, for
                    // app-share owners, the share dialog closes.
                    updateAcceptState(sender, 2);
                    addSystemMessage(getString(com.explorer.file.manager.exfileexplorer.R.string.room_request_share_app_reject_toast,
                            sender.name));
                    if (PeerCheck.supportsAppShare(owner) && this.shareDialog != null) {
                        this.shareDialog.dismiss();
                        return;
                    }
                    break;
                case 3:
                    // Action 3 sends the listed paths to the sender in the background; a null or
                    // empty list sends nothing.
                    if (paths != null && paths.size() > 0) {
                        TransferManager manager = this.transferManager;
                        Context context = this.context;
                        BackgroundExecutor.getInstance().execute(new TransferManager.SendPathsTask(manager, context, paths, sender));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerListEvent event) {
        ArrayList<Peer> peers = event.peers;
        // The count passed on includes this device, so three peers in the list give 4.
        updateTitleForCount(peers.size() + 1);
        this.transferManager.updateDevices(peers);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerShowEvent event) {
        updatePeerView(event.peer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeerStatusEvent event) {
        // Status 1 redraws the peer unless sendDataDone is set; status 2 removes it, except the
        // peer being connected, without the no-receiver check.
        if (event.status == 1) {
            if (!this.sendDataDone) {
                updatePeerView(event.peer);
            }
        } else if (event.status == 2 && !Peer.isSame(event.peer, this.receiverState.connectingPeer)) {
            handlePeerStateChange(event.peer, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotEvent event) {
        // Type 12 swaps the centre image for a loading drawable with a hint, starts its animation
        // with message 1 after 100 ms and hides the QR code; type 15 marks the hotspot ready.
        if (event.type == 12) {
            MainLayout layout = this.mainLayout;
            ImageLoader.clear(layout.centerImage);
            layout.centerImage.setImageDrawable(new LoadingDrawable(layout.getContext()));
            layout.centerImage.setBackgroundResource(com.explorer.file.manager.exfileexplorer.R.drawable.transfer_button_transparent_background);
            layout.statusText.setText(com.explorer.file.manager.exfileexplorer.R.string.hotpot_enabling);
            layout.statusText.setVisibility(View.VISIBLE);
            if (layout.centerImage.getDrawable() != null && layout.centerImage.getDrawable() instanceof LoadingDrawable) {
                LoadingDrawable drawable = (LoadingDrawable) layout.centerImage.getDrawable();
                drawable.callback = new MainLayout.LoadingCallback(layout);
                drawable.handler.sendEmptyMessageDelayed(1, 100L);
            }
            layout.qrCodeLayout.setVisibility(View.GONE);
            return;
        }
        if (event.type == 15) {
            this.mainLayout.hotspotReady = true;
        }
    }

    private void addPeerMessage(CharSequence text, int avatar, String name) {
        // Ignored for empty text. The first row of kind 6 is removed, then a row of kind 2 is
        // added unless a row with the same text exists, so each welcome line appears once.
        if (this.transferAdapter != null && !TextUtils.isEmpty(text)) {
            TransferAdapter adapter = this.transferAdapter;
            int index = -1;
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.items.get(i).kind == 6) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                adapter.items.remove(index);
                adapter.notifyDataSetChanged();
            }
            if (this.transferAdapter.items != null) {
                for (TransferItem existing : this.transferAdapter.items) {
                    if (existing.text.equals(text)) {
                        return;
                    }
                }
                TransferItem item = new TransferItem(text, 2);
                item.avatar = avatar;
                item.senderName = name;
                this.transferAdapter.addItem(item);
            }
        }
    }

    public static void start(Context context) {
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start one.
        FeatureFlags.markUsed(context, "feature_extreme_speed_transmission");
        Intent intent = new Intent(context, TransferSessionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startFromFileExplorer(Context context) {
        FeatureFlags.markUsed(context, "feature_extreme_speed_transmission");
        Intent intent = new Intent(context, TransferSessionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The extra makes handleIntent check mobile data once permissions are held.
        intent.putExtra("isFromFileExplorer", true);
        context.startActivity(intent);
    }

    private void markGuideShown() {
        // Writes the preference only when it is not yet set.
        if (!PrefsUtil.get(this, "pref_not_show_guide", false)) {
            PrefsUtil.put(this, "pref_not_show_guide", true);
        }
    }

    private void reportTransferStats(boolean success, String reason) {
        // The receiving side is logged as hotspot and the sending side as wifi. The rate is
        // completed over queued files, so 3 of 4 gives 0.75; with no files queued it is left out,
        // avoiding a division by zero.
        Bundle bundle = new Bundle();
        bundle.putString("character_s", sceneType == 2 ? "receiver" : "sender");
        bundle.putInt("file_count_l", sentFileCount);
        bundle.putString("connect_result_s", success ? "success" : reason);
        bundle.putString("network_s", sceneType == 2 ? "hotspot" : "wifi");
        bundle.putString("type_s", "socket");
        if (sentFileCount > 0) {
            bundle.putDouble("file_transfer_rate_d", (double) completedCount / sentFileCount);
        }
        Analytics.log(67274869, bundle);
    }

    /**
     * Called from the chat box's TextWatcher when the text stops or starts being blank.
     */
    static void showSendTextIcon(TransferSessionActivity activity) {
        ViewAnimator.swapImage(activity.sendFileButton, com.explorer.file.manager.exfileexplorer.R.drawable.icon_send_text);
    }

    static void showSendFileIcon(TransferSessionActivity activity) {
        ViewAnimator.swapImage(activity.sendFileButton, com.explorer.file.manager.exfileexplorer.R.drawable.icon_send_file);
    }

    static void inviteFriends(TransferSessionActivity activity) {
        // invite others to join the session
        activity.inviteFriendsClicked = true;
        // With a hotspot it is disabled; a hosting manager also stops discovery and takes
        // hostState 4.
        if (TransferState.usesHotspot()) {
            HotspotManager.disable(activity.context);
            if (activity.transferManager.hosting) {
                TransferManager manager = activity.transferManager;
                manager.setDiscovering(false);
                manager.hostState = 4;
            }
        }
        EventTracker.track("invite_friends_btn");
        InviteHelper.invite(activity);
        // Messages 4 and 1 are cancelled and the invite marked in progress until the next
        // onResume; outside mode 1 a mode 3 session is ended.
        activity.handler.removeMessages(4);
        activity.inviteInProgress = true;
        if (TransferState.getMode() != 1) {
            activity.endSessionIfActive();
        }
        activity.handler.removeMessages(1);
    }

    static void showHotspotHint(TransferSessionActivity activity) {
        Task.delay(300L).onSuccess(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                // shown over the settings page just opened
                ToastUtil.show(AppContext.get(), com.explorer.file.manager.exfileexplorer.R.string.open_wifi_ap_hint);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    static void addFriendAppReply(TransferSessionActivity activity, FriendAppResult message) {
        // A reply row of kind 2 is sent and shown, authored by the message's sender or, when
        // absent, by the current peer, which must then be set.
        TransferItem item = new TransferItem(message.text, 2);
        boolean hasSender = message.sender != null;
        item.senderName = hasSender ? message.sender.name : activity.currentPeer.name;
        item.avatar = UserPrefs.resolveAvatar(hasSender ? message.sender.avatarIndex : activity.currentPeer.avatarIndex);
        activity.transferManager.sendReply(item, message.sender);
        activity.transferAdapter.addItem(item);
    }

    /** Drops a dismissed alert's listeners, so it cannot keep this screen alive. */
    static final class AlertDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            DialogDismisser.release((Dialog) dialog);
        }
    }

    /** Offers this device's apps to a peer that has none to share. */
    final class ShareClickListener implements View.OnClickListener {
        private final Peer peer;

        ShareClickListener(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onClick(View v) {
            shareDialog = new ShareDialog(TransferSessionActivity.this, peer);
            DialogManager.show(shareDialog);
        }
    }

    /**
     * Opens the friend app popup for its peer.
     */
    final class FriendAppsClickListener implements View.OnClickListener {
        private final Peer peer;

        FriendAppsClickListener(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onClick(View v) {
            showFriendAppPopup(peer);
        }
    }

    /** Answers an app-list request: 1 accept, 2 reject (also on cancel). */
    static final class RequestReply implements View.OnClickListener, DialogInterface.OnCancelListener {
        private final Peer sender;
        private final int action;

        RequestReply(Peer sender, int action) {
            this.sender = sender;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            TransferManager.getInstance().sendRequest(new ChatMessage(action, null, sender, null));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            onClick(null);
        }
    }

    /** A Wi-Fi alert is gone: the radar's scanning state is brought up to date a second later. */
    final class RadarRefreshListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            sendDelayedMessage(2);
        }
    }

    /**
     * Closes the screen; used as a dialog button.
     */
    final class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Holds the activity weakly, since the singleton TransferManager keeps this listener; each
     * callback does nothing once the activity is gone.
     */
    static final class PeerCallbackListener implements TransferManager.PeerCallback {
        private WeakReference<TransferSessionActivity> activityRef;

        public PeerCallbackListener(TransferSessionActivity transferActivity) {
            this.activityRef = new WeakReference<>(transferActivity);
        }

        @Override
        public final void onPeerJoined(Peer peer) {
            TransferSessionActivity transferActivity = this.activityRef.get();
            if (transferActivity == null) {
                return;
            }
            transferActivity.addSystemMessage(transferActivity.getString(
                    com.explorer.file.manager.exfileexplorer.R.string.tshare_transferring_tip_text_when_someone_joined,
                    peer.name));
            transferActivity.updateTitleForCount(transferActivity.transferManager.peerCount);
        }

        @Override
        public final void onPeerLeft(Peer peer) {
            TransferSessionActivity transferActivity = this.activityRef.get();
            if (transferActivity == null) {
                return;
            }
            transferActivity.radarView.removePeer(peer);
            transferActivity.addSystemMessage(transferActivity.getString(
                    com.explorer.file.manager.exfileexplorer.R.string.tshare_home_remote_left_the_connect_text,
                    peer.name));
            transferActivity.updateTitleForCount(transferActivity.transferManager.peerCount);
            transferActivity.removePeerView(peer);
            // After a peer leaves, message 6 checks for an empty radar three seconds later.
            transferActivity.handler.sendEmptyMessageDelayed(6, 3000L);
        }

        @Override
        public final void onMessage(FriendAppResult result) {
            TransferSessionActivity transferActivity = this.activityRef.get();
            if (transferActivity == null) {
                return;
            }
            // Replies are added on the UI thread unless the screen is finishing.
            if (!transferActivity.isFinishing()) {
                transferActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TransferSessionActivity.addFriendAppReply(transferActivity, result);
                    }
                });
            }
        }
    }

    /**
     * Weakly held bridge from the device chooser to sendToPeers.
     */
    static final class DeviceSelectListener implements DeviceSelectDialog.Listener {
        private WeakReference<TransferSessionActivity> activityRef;

        public DeviceSelectListener(TransferSessionActivity transferActivity) {
            this.activityRef = new WeakReference<>(transferActivity);
        }

        @Override
        public final void onDevicesSelected(ArrayList<Peer> selectedPeers) {
            TransferSessionActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.sendToPeers(selectedPeers);
            }
        }
    }

    /**
     * Holds the activity strongly until detach(), which onPeerConnected calls when replacing it
     * and onDestroy calls on teardown; after that, link changes are ignored.
     */
    static final class ConnectionStateCallback extends ConnectionCallback {
        private TransferSessionActivity activity;

        public ConnectionStateCallback(TransferSessionActivity transferActivity) {
            this.activity = transferActivity;
        }

        public final void detach() {
            if (this.activity != null) {
                this.activity = null;
            }
        }

        /**
         * Link up and link down set the current peer's active flag.
         */
        @Override
        public final void onLinkUp() {
            if (this.activity != null) {
                this.activity.setCurrentPeerFlag(true);
            }
        }

        @Override
        public final void onLinkDown() {
            if (this.activity != null) {
                this.activity.setCurrentPeerFlag(false);
            }
        }
    }
}
