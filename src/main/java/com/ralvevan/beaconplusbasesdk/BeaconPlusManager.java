package com.ralvevan.beaconplusbasesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.ralvevan.beaconplusbasesdk.configuration.BPDeployment;
import com.ralvevan.beaconplusbasesdk.configuration.ConfigurationManager;
import com.ralvevan.beaconplusbasesdk.http.HttpManager;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationCallback;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationError;
import com.ralvevan.beaconplusbasesdk.initialization.InitializationManager;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.logging.LogClientInstall;
import com.ralvevan.beaconplusbasesdk.logging.LogManager;
import com.ralvevan.beaconplusbasesdk.scanning.BaseSDKActionReceiver;
import com.ralvevan.beaconplusbasesdk.scanning.ScanError;
import com.ralvevan.beaconplusbasesdk.scanning.ScanManager;
import com.ralvevan.beaconplusbasesdk.scanning.ScanNotifier;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;
import com.ralvevan.beaconplusbasesdk.utils.Logger;
import com.ralvevan.beaconplusbasesdk.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Process-wide entry point. Init and scan start/stop run on one background thread, so they execute
 * one at a time in the order they were submitted, and results arrive through callbacks.
 */
public class BeaconPlusManager {

	public final        Context                  mSdkContext;
	/**
	 * Holds only the application context, because the constructor calls getApplicationContext.
	 */
	@SuppressLint("StaticFieldLeak")
	private static volatile     BeaconPlusManager        mInstance            = null;

	/**
	 * Null until an init attempt succeeds, and cleared again on failure. Every public method
	 * treats null as not initialized.
	 */
	private SdkMode mMode = null;

	private BeaconPlusManager(Context context) {
		mSdkContext = context.getApplicationContext();
	}

	/**
	 * Double-checked creation on the volatile instance. The null-context check runs only when no
	 * instance exists yet, so later calls may pass null and get the current one.
	 */
	public static BeaconPlusManager getInstance(Context context) {
		if (null == mInstance) {
			synchronized (BeaconPlusManager.class) {
				if (null == mInstance) {
					if (null == context) {
						throw new IllegalArgumentException("Context should not be null.");
					}

					mInstance = new BeaconPlusManager(context);

					mInstance.initSupporters();
				}
			}
		}

		// Cover the case where the application context has been changed
		if (null != context && context.getApplicationContext().hashCode() != mInstance.mSdkContext.hashCode()) {
			// Application contexts are compared by hash code. On a mismatch a new instance
			// replaces the old one outside the lock, with mMode back to null, so init must run
			// again; initSupporters also registers another receiver and network callback.
			mInstance = new BeaconPlusManager(context);

			mInstance.initSupporters();
		}

		return mInstance;
	}

	/**
	 * Reads mInstance rather than this, so it must run only after mInstance has been assigned to
	 * the new object.
	 */
	private void initSupporters() {
		// init Preferences
		Preferences.initializePreferences(mInstance.mSdkContext);

		// init dbHelper
		DBHelper.initializeDbHelper(mInstance.mSdkContext);

		// init ConfigManager
		ConfigurationManager.getInstance().initConfigValuesIfNeeded(mInstance.mSdkContext);

		// register broadcast listener
		IntentFilter intentFilter = new IntentFilter();

		// BT status notifier
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Connectivity change notifier
		ConnectivityManager cm = (ConnectivityManager)mInstance.mSdkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != cm) {
			// From API 24 the default-network callback rebroadcasts availability under a custom
			// action that the same receiver listens for. Older versions use the connectivity
			// broadcast directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intentFilter.addAction("com.ralvevan.NET_AVAILABLE");

				cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						super.onAvailable(network);

						Intent intent = new Intent("com.ralvevan.NET_AVAILABLE");
						mInstance.mSdkContext.sendBroadcast(intent);
					}
				});
			} else {
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			}
		}

		mInstance.mSdkContext.registerReceiver(new BaseSDKActionReceiver(), intentFilter);
	}

	private ExecutorService mManagerInstanceThreadPool = Executors.newSingleThreadExecutor();

	/**
	 * Init SDK without service key, app secret or reference id.
	 *
	 * @param mode {@link SdkMode} object fully described.
	 * @param callback {@link InitializationCallback} object.
	 */
	public void init(SdkMode mode, final InitializationCallback callback) throws NullPointerException {
		// Passes an empty key, secret and reference id. In WITH_SERVER mode that ends in a
		// SERVICE_KEY_NULL failure, so this overload fits WITHOUT_SERVER.
		init(mode, "", "", "", new long[0], callback);
	}

	/**
	 * Initialize the SDK with the required parameters.
	 *
	 * @param mode               attach to the mode specified
	 * @param serviceKey         Application's service key
	 * @param appSecret          Application's app secret
	 * @param referenceId        Reference id used by the caller (optional)
	 * @param callback           A callback executed once the initialization is done
	 */
	public void init(SdkMode mode, final String serviceKey, final String appSecret,
					 final String referenceId, final InitializationCallback callback) throws NullPointerException {
		init(mode, serviceKey, appSecret, referenceId, new long[0], callback);
	}

	/**
	 * Initialize the SDK with the required parameters.
	 *
	 * @param mode               attach to the mode specified
	 * @param serviceKey         Application's service key
	 * @param appSecret          Application's app secret
	 * @param referenceId        Reference id used by the caller (optional)
	 * @param deploymentIds   	 comma separated ids of the deployments to download configurations for (optional)
	 * @param callback           A callback executed once the initialization is done
	 */
	public void init(SdkMode mode, final String serviceKey, final String appSecret, final String referenceId,
					 final String deploymentIds, final InitializationCallback callback) {
		// Entries that do not parse as longs are logged and dropped, so "12, x,,34" yields [12,
		// 34]. A null string gives an empty array.
		ArrayList<Long> parsedIds = new ArrayList<Long>();
		if (null != deploymentIds) {
			String[] deploymentIdParts = deploymentIds.split(",");
			for (String deploymentId : deploymentIdParts) {
				try {
					parsedIds.add(Long.parseLong(deploymentId.trim()));
				} catch (Exception e) {
					Logger.printStackTrace(e);

					// skip invalid deployment ids
				}
			}
		}

		long[] deploymentIdArray = new long[parsedIds.size()];
		for (int i = 0; i < parsedIds.size(); i++) {
			deploymentIdArray[i] = parsedIds.get(i);
		}

		init(mode, serviceKey, appSecret, referenceId, deploymentIdArray, callback);
	}

	/**
	 * Initialize the SDK with the required parameters.
	 *
	 * @param mode               attach to the mode specified
	 * @param serviceKey         Application's service key
	 * @param appSecret          Application's app secret
	 * @param referenceId        Reference id used by the caller (optional)
	 * @param deploymentIds   	 ids of the deployments to download configurations for (optional)
	 * @param callback           A callback executed once the initialization is done
	 */
	public void init(final SdkMode mode,
					 final String serviceKey, final String appSecret, final String referenceId, final long[] deploymentIds,
					 final InitializationCallback callback) {
		// Queued on the manager thread, so this returns before initialization has happened.
		mManagerInstanceThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// check for change in mode
					int previousMode = (int) Preferences.getPreference("bcnsdk-mode", 0L);
					// The stored mode ordinal defaults to 0, so a first run compares against the
					// first SdkMode constant. A mode change drops stored configs and schedules
					// before the new mode is saved.
					if (SdkMode.values()[previousMode] != mode) {
						ConfigurationManager.getInstance().clearConfigsAndSchedules();
					}

					// mode
					Preferences.setPreference("bcnsdk-mode", mode.ordinal());

					// client install
					boolean loggedClientInstall = Preferences.getPreference("bcnsdk-flag-client-install-log", false);
					if (!loggedClientInstall) {
						LogManager.getInstance().putLog(new LogClientInstall());

						Preferences.setPreference("bcnsdk-flag-client-install-log", true);
					}

					// WITHOUT_SERVER succeeds at once, with no key checks and no network.
					if (mode == SdkMode.WITHOUT_SERVER) {
						BeaconPlusManager.this.mMode = SdkMode.WITHOUT_SERVER;

						callback.onInitializationSuccess();
					} else {
						// Set only when a stored expiry has passed. A failed re-init then reports
						// SDK_EXPIRED to the caller and broadcasts it to scan listeners, instead
						// of the underlying error.
						final AtomicBoolean isExpiredAndReinitializing = new AtomicBoolean(false);
						InitializationCallback baseCallback = new InitializationCallback() {
							@Override
							public void onInitializationSuccess() {
								BeaconPlusManager.this.mMode = SdkMode.WITH_SERVER;

								callback.onInitializationSuccess();
							}

							@Override
							public void onInitializationFailure(BeaconPlusError beaconPlusError) {
								BeaconPlusManager.this.mMode = null;

								if (isExpiredAndReinitializing.get()) {
									callback.onInitializationFailure(new InitializationError(BeaconPlusError.Codes.SDK_EXPIRED));
									ScanManager.getInstance().broadcastError(0, BeaconPlusError.Codes.SDK_EXPIRED);
								} else {
									callback.onInitializationFailure(beaconPlusError);
								}

								// Any failure discards stored configs and schedules.
								ConfigurationManager.getInstance().clearConfigsAndSchedules();
							}
						};

						// Check that serviceKey is not empty
						if (TextUtils.isEmpty(serviceKey)) {
							baseCallback.onInitializationFailure(new InitializationError(BeaconPlusError.Codes.SERVICE_KEY_NULL));
							return;
						}
						// Check that appSecret is not empty
						if (TextUtils.isEmpty(appSecret)) {
							baseCallback.onInitializationFailure(new InitializationError(BeaconPlusError.Codes.APP_SECRET_NULL));
							return;
						}
						// Check if referenceId is not empty and if not then update Reference Preference
						if (!TextUtils.isEmpty(referenceId)) {
							// A null or empty reference id is stored as "", replacing any earlier
							// value.
							Preferences.setPreference("bcnsdk-reference-id", referenceId);
						} else {
							Preferences.setPreference("bcnsdk-reference-id", "");
						}

						String deploymentIdsStr = HttpManager.reOrderDeploymentIds(deploymentIds);

						HttpManager.getInstance(serviceKey, appSecret, deploymentIdsStr);

						boolean initialized = Preferences.getPreference("bcnsdk-flag-initialized", false);

						// Expiry rules: -1 means nothing stored, 0 means never expires, anything
						// else is an epoch-millisecond deadline checked inclusively. With deadline
						// 5000, now 5000 is still valid and now 5001 re-initializes.
						long timeValidTill = Preferences.getPreference("bcnsdk-config-sdk-expires", -1L);
						long currentTime = System.currentTimeMillis();

						if (-1 == timeValidTill && !initialized) {
							//  init for 1st time or error condition
							InitializationManager.getInstance(baseCallback).init();
						} else {
							// If the initialized flag is set but no expiry is stored (-1), this
							// branch counts it as expired and re-initializes with expiry
							// reporting.
							if (0 == timeValidTill || currentTime <= timeValidTill) {
								// time is never valid till | time shouldn't be expired yet
								baseCallback.onInitializationSuccess();
							} else {
								isExpiredAndReinitializing.set(true);

								// time has expired, initialize again
								InitializationManager.getInstance(baseCallback).init();
							}
						}
					}
				} catch(Exception e) {
					Logger.printStackTrace(e);

					if(null != callback) {
						callback.onInitializationFailure(new InitializationError(BeaconPlusError.Codes.SDK_INTERNAL_ERROR));
					}
				}
			}
		});
	}

	/**
	 * Registers for a call back
	 *
	 * @param notifier {@link ScanNotifier} object
	 *
	 * @throws BeaconPlusError if SDK isn't initialized
	 */
	public void registerScanNotifier(ScanNotifier notifier) throws BeaconPlusError {
		// Both an instance and a successful init are required, as in every public method here.
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		// BLE scanning needs API 18 (JELLY_BEAN_MR2).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new InitializationError(BeaconPlusError.Codes.BT_LE_UNAVAILABLE);
		}

		ScanManager.getInstance().registerCallback(notifier);
	}

	/**
	 * unregisters a call back
	 *
	 * @param notifier {@link ScanNotifier} object
	 *
	 * @throws BeaconPlusError if SDK isn't initialized
	 */
	public void unregisterScanNotifier(ScanNotifier notifier) throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new InitializationError(BeaconPlusError.Codes.BT_LE_UNAVAILABLE);
		}

		ScanManager.getInstance().unregisterCallback(notifier);
	}

	/**
	 * Starts scanning for BLE devices
	 *
	 * @param deploymentId deployment to start scanning
	 * @param notifier a callback object for scan status notifications (null accepted)
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startScanning(final long deploymentId, final ScanNotifier notifier) {
		mManagerInstanceThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (null == mInstance || null == mMode) {
						throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
					}

					// check if the SDK has expired
					long currentTime = System.currentTimeMillis();

					long timeValidTill = Preferences.getPreference("bcnsdk-config-sdk-expires", -1L);

					// Same expiry rules as init: -1 and 0 never block scanning.
					if (currentTime > timeValidTill && 0 != timeValidTill && -1 != timeValidTill) {
						throw new InitializationError(BeaconPlusError.Codes.SDK_EXPIRED);
					}

					// check if configuration has been updated
					if (null == ConfigurationManager.getInstance().getConfigurations().get(deploymentId)) {
						throw new InitializationError(BeaconPlusError.Codes.CONFIGURATION_NOT_RECEIVED);
					}

					// Goes through the public method, so the init and API checks repeat; its
					// errors land in the BeaconPlusError catch below.
					if (null != notifier) {
						BeaconPlusManager.this.registerScanNotifier(notifier);
					}

					ScanManager.getInstance().startScanning(deploymentId);
				} catch(BeaconPlusError e) {
					Logger.printStackTrace(e);

					// Failures reach only the notifier passed to this call. With a null notifier
					// they are only logged.
					if (null != notifier) {
						notifier.onScanFailure(e, deploymentId);
					}
				} catch(Exception e) {
					Logger.printStackTrace(e);

					if (null != notifier) {
						notifier.onScanFailure(new ScanError(BeaconPlusError.Codes.SDK_INTERNAL_ERROR), deploymentId);
					}
				}
			}
		});
	}

	/**
	 * Stops scanning the given deployment
	 *
	 * @param deploymentId deployment to stop scanning
	 * @param notifier a callback object for scan status notifications (null accepted)
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopScanning(final long deploymentId, final ScanNotifier notifier) {
		mManagerInstanceThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (null == mInstance || null == mMode) {
						if (null == notifier) {
							return;
						}

						// The not-initialized failure reports deployment id 0, not the requested
						// id.
						notifier.onScanFailure(new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED), 0);
						return;
					}

					ScanManager.getInstance().stopScanning(deploymentId);
				} catch(BeaconPlusError e) {
					Logger.printStackTrace(e);

					if (null != notifier) {
						notifier.onScanFailure(e, deploymentId);
					}
				} catch(Exception e) {
					Logger.printStackTrace(e);

					if (null != notifier) {
						notifier.onScanFailure(new ScanError(BeaconPlusError.Codes.SDK_INTERNAL_ERROR), deploymentId);
					}
				}
			}
		});
	}

	/**
	 * Adds a configuration manually, called through app layer without having a server side component.
	 * This function is only available in {@link SdkMode#WITHOUT_SERVER} mode.
	 *
	 * @param deploymentId identifier of the deployment being added.
	 *
	 * @param jsonConfig the deployment configuration as a {@link JSONObject}.
	 *
	 * @throws BeaconPlusError in case the SDK isn't initialized, the mode isn't supported or the config can't be added
	 *
	 * @see #removeDeployment(long)
	 */
	public void addDeploymentConfiguration(long deploymentId, JSONObject jsonConfig) throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		// Only WITHOUT_SERVER accepts configs supplied by the app; WITH_SERVER gets
		// UN_SUPPORTED_MODE.
		if (mMode == SdkMode.WITHOUT_SERVER) {
			ConfigurationManager.getInstance().addDeploymentConfigurationFromApp(deploymentId, jsonConfig);

			return;
		}

		throw new InitializationError(BeaconPlusError.Codes.UN_SUPPORTED_MODE);
	}

	/**
	 * Removes a deployment. This function is only available in {@link SdkMode#WITHOUT_SERVER} mode.
	 *
	 * @param deploymentId the deployment to be removed
	 *
	 * @return {@link Boolean} indicating whether the deployment was actually removed or not
	 *
	 * @throws BeaconPlusError in case the SDK isn't initialized or the mode isn't supported
	 *
	 * @see #addDeploymentConfiguration(long, org.json.JSONObject)
	 */
	public boolean removeDeployment(long deploymentId) throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		if (mMode == SdkMode.WITHOUT_SERVER) {
			return ConfigurationManager.getInstance().removeDeployment(deploymentId);
		}

		throw new InitializationError(BeaconPlusError.Codes.UN_SUPPORTED_MODE);
	}

	/**
	 * Returns deployment(s) added to the SDK
	 *
	 * @return a {@link List} of {@link BPDeployment}s added to the SDK
	 *
	 * @throws BeaconPlusError in case the SDK hasn't been initialized
	 */
	public List<BPDeployment> getDeployments() throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		return ConfigurationManager.getInstance().getDeployments();
	}

	/**
	 * Returns the list of currently scanning deployments
	 *
	 * @throws BeaconPlusError in case the SDK hasn't been initialized
	 */
	public List<Long> getActiveScans() throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		return ScanManager.getInstance().getActiveScans();
	}

	/**
	 * Enables Mutliple Spot Tracking.
	 *
	 *
	 * @throws BeaconPlusError in case the SDK hasn't been initialized
	 */
	public void enableMultipleSpotTrack(boolean isEnable) throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		// Only persists the flag; nothing else changes in this call.
		Preferences.setPreference("bcnsdk-flag-multiple-spot-track", isEnable);
	}

	/**
	 * Enables result filtering of the results received while scanning.
	 *
	 * @throws BeaconPlusError in case the SDK hasn't been initialized
	 */
	public void enableResultFiltering(boolean isEnable) throws BeaconPlusError {
		if (null == mInstance || null == mMode) {
			throw new InitializationError(BeaconPlusError.Codes.NOT_INITIALIZED);
		}

		// Only persists the flag; nothing else changes in this call.
		Preferences.setPreference("bcnsdk-flag-result-filtering", isEnable);
	}
}
