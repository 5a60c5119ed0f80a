/*
 * Starts and stops the receiver's hotspot through one shared instance, which holds the local-only
 * reservation and whether Wi-Fi was on. startHotspot first stops any hotspot it holds. On O and
 * later it asks for a local-only hotspot, whose callbacks keep the reservation and post events.
 * Before O it turns Wi-Fi off, enables the tethering hotspot by reflection and posts the outcome
 * at once. restoreWifi turns Wi-Fi back on once that hotspot is off.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts and stops the receiver's hotspot: from O on a local-only hotspot, before O the tethering
 * hotspot (hidden setWifiApEnabled, which needs Wi-Fi off and the write-settings permission).
 * Results go out as HotspotStateEvent.
 */
public final class WifiHelper {
    private static final WifiHelper INSTANCE = new WifiHelper();
    private WifiManager.LocalOnlyHotspotReservation reservation;
    /** Wi-Fi was on before the tethering hotspot turned it off. */
    private boolean wifiWasOn;

    private WifiHelper() {
    }

    public static WifiHelper getInstance() {
        return INSTANCE;
    }

    public void startHotspot(WifiManager wifiManager, WifiConfiguration config) {
        // Stopping first means a second start never leaves an earlier reservation or tethering
        // hotspot running.
        stopHotspot(wifiManager);
        if (OsVersion.isOreoOrLater()) {
            SoftApConfiguration softAp = new SoftApConfiguration.Builder().setSsid(config.SSID)
                    .setPassphrase(config.preSharedKey, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            // The main looper's handler runs the callbacks on the main thread, so reservation is
            // set there.
            wifiManager.startLocalOnlyHotspot(softAp, new Handler(Looper.getMainLooper())::post,
                    new WifiManager.LocalOnlyHotspotCallback() {
                        @Override
                        public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                            reservation = started;
                            EventBus.getDefault().post(new HotspotStateEvent(4, started));
                            // The state is recorded before the event goes out, so
                            // TransferState.usesHotspot is already true for its subscribers.
                            TransferState.setHotspotState(15);
                            EventBus.getDefault().post(new HotspotEvent(15));
                        }

                        @Override
                        public void onStopped() {
                            reservation = null;
                            EventBus.getDefault().post(new HotspotStateEvent(1));
                        }

                        @Override
                        public void onFailed(int reason) {
                            // Incompatible mode gets its own event code, and every other failure
                            // reason shares one.
                            EventBus.getDefault().post(new HotspotStateEvent(reason == ERROR_INCOMPATIBLE_MODE ? 5 : 3));
                        }
                    });
            return;
        }
        // Without the write-settings permission on Marshmallow and later, the result stays GUIDE
        // and Wi-Fi is left untouched.
        HotspotState.Result result = HotspotState.Result.GUIDE;
        if (!OsVersion.isMarshmallowOrLater() || Settings.System.canWrite(AppContext.get())) {
            // The |= keeps a true from an earlier start, so a restart with Wi-Fi already off still
            // lets restoreWifi turn it back on.
            wifiWasOn |= wifiManager.isWifiEnabled();
            wifiManager.setWifiEnabled(false);
            result = setWifiApEnabled(wifiManager, config, true) ? HotspotState.Result.SUCCESS : HotspotState.Result.FAILED;
        }
        EventBus.getDefault().post(new HotspotStateEvent(2, result));
    }

    public void stopHotspot(WifiManager wifiManager) {
        // A reservation is only set on O and later, where the hidden tethering call is not used.
        if (reservation != null) {
            reservation.close();
            reservation = null;
        } else if (!OsVersion.isOreoOrLater() && WifiUtil.isApEnabled(wifiManager)) {
            setWifiApEnabled(wifiManager, null, false);
        }
    }

    private static boolean setWifiApEnabled(WifiManager wifiManager, WifiConfiguration config, boolean enabled) {
        try {
            // A null or non-Boolean result counts as false, as does a missing method.
            return Boolean.TRUE.equals(ReflectUtil.invoke(WifiManager.class.getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class), wifiManager, config, enabled));
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Turns Wi-Fi back on once the tethering hotspot that turned it off is gone. */
    public void restoreWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Clearing the flag first makes a repeated call do nothing.
        if (wifiWasOn && !WifiUtil.isApEnabled(wifiManager)) {
            wifiWasOn = false;
            wifiManager.setWifiEnabled(true);
        }
    }
}
