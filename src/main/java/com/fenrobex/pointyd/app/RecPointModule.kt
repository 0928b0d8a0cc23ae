/*
 * Bridges JavaScript to a BLE voice recorder and to its Wi-Fi file service. Connecting builds a
 * BleMaster whose watchdog connects and configures, and a state listener then starts requestBind
 * and getSSN. bindConfirm and setTime follow through callbacks, and handleConnectSuccess finally
 * keeps bleMaster and bleCmdManager, which every device command reads through withManager. BLE
 * file syncs are serialised: each new sync, stream or stop first cancels the running one, bumps
 * bleSyncGeneration so late callbacks drop out, and waits for the device's stopSync or a timeout.
 * In Wi-Fi mode the app joins the recorder's hotspot and runs a WebSocket server that the recorder
 * connects to, where per-session generations and cancel hooks settle each wifiSyncFile promise
 * once.
 */
package com.fenrobex.pointyd.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ble.audio.BleDevice
import app.ble.audio.BleOtaClient
import app.ble.audio.FileChunk
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.opus.OpusManager
import com.rallero.ble.Callback
import com.rallero.ble.Utils
import com.rallero.ble.VoidResult
import com.rallero.ble.frame.FrameListener
import com.rallero.ble.master.BleMaster
import com.rallero.ble.master.StateListener
import com.rallero.ble.scan.BleAdvertiseParser
import com.rallero.ble.ws.WsServer
import com.rallero.business.OtaFileService
import com.rallero.business.WsPdu
import com.rallero.command.CommandTask
import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat

/**
 * 录音笔 React Native 模块：BLE 扫描、连接与绑定，经 BleOtaClient 下发设备命令，并向 JS 发送事件。
 */
class RecPointModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * All timeouts and deferred continuations are posted here. The connect, hotspot and Wi-Fi sync
     * timeouts check a settled flag or a generation before acting, so one that fires after the
     * outcome is decided does nothing.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 扫描到的设备，按地址索引。 */
    val discoveredDevicesMap = ConcurrentHashMap<String, BleDevice>()

    /** 连接/绑定流程进行中；结束（成功、失败或断开）后迟到的回调被忽略。 */
    @Volatile
    var isConnecting = false

    /** 最近一次绑定使用的 SN，设备不在扫描结果中时断开事件用它。 */
    @Volatile
    var cachedDeviceSn: String? = null

    /**
     * Stored after a successful bind, or right away while enableWiFiMode builds its own stack.
     * Disconnect and each new connect release it and clear it.
     */
    @Volatile
    var bleMaster: BleMaster? = null

    /**
     * Non-null means commands can be sent; withManager rejects with E_NOT_CONNECTED while it is
     * null.
     */
    @Volatile
    var bleCmdManager: BleOtaClient? = null

    override fun getName(): String = "RecPointModule"

    // ========== 事件与日志 ==========

    fun sendEvent(eventName: String, params: WritableMap?) {
        // Emits through RCTDeviceEventEmitter, so JS listeners subscribe by eventName.
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /** 设备返回的 Map 转为 JS 对象：整型保持整数，其余数值为 double，其他值转字符串。 */
    fun toWritableMap(map: Map<String, Any?>): WritableMap = Arguments.createMap().apply {
        // For {session_id=7 (Int), level=3.5, ok=true, raw=[1, 2]} this gives session_id 7, level
        // 3.5, ok true, and raw as the string "[1, 2]". A Long takes the Number branch and becomes
        // a double, so values beyond 2^53 lose precision.
        map.forEach { (key, value) ->
            when (value) {
                null -> putNull(key)
                is Boolean -> putBoolean(key, value)
                is Int, is Short, is Byte -> putInt(key, (value as Number).toInt())
                is Number -> putDouble(key, value.toDouble())
                else -> putString(key, value.toString())
            }
        }
    }

    /**
     * Every native log line goes both to logcat and to JS as a NativeBridgeLog event carrying the
     * level and the message.
     */
    fun emitNativeBridgeLog(level: String, message: String) {
        Log.i(TAG, "[$level] $message")
        sendEvent("NativeBridgeLog", Arguments.createMap().apply {
            putString("level", level)
            putString("message", message)
        })
    }

    /** 连接/绑定流程的排查日志。 */
    fun compatLog(message: String) = emitNativeBridgeLog("BLE", "[connect] $message")

    /**
     * Every device event carries the peripheral address under peripheralUUID; each helper below
     * adds its own field to it.
     */
    private fun deviceParams(peripheralUUID: String) = Arguments.createMap().apply {
        putString("peripheralUUID", peripheralUUID)
    }

    fun sendBluetoothStateChanged(peripheralUUID: String, state: BleMaster.StateName) =
        sendEvent("BluetoothStateChanged", deviceParams(peripheralUUID).apply { putString("state", state.name) })

    /** 简化的连接状态：仅 CONFIG_SUCCESS 视为已连接。 */
    fun sendState(peripheralUUID: String, state: BleMaster.StateName) =
        sendEvent("ConnectionState", deviceParams(peripheralUUID).apply {
            // Any other state reports connected=false.
            putBoolean("connected", state == BleMaster.StateName.CONFIG_SUCCESS)
        })

    fun sendBluetoothDisconnected(peripheralUUID: String, sn: String?) =
        sendEvent("BluetoothDisconnected", deviceParams(peripheralUUID).apply { putString("sn", sn) })

    fun sendBluetoothConnectionFailed(peripheralUUID: String, reason: String) =
        sendEvent("BluetoothConnectionFailed", deviceParams(peripheralUUID).apply { putString("reason", reason) })

    // ========== 扫描 ==========

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results whose advertisement the parser rejects with null are dropped without an
            // event.
            val data = BleAdvertiseParser.parse(result.scanRecord) ?: return
            val device = BleDevice().apply {
                name = data.deviceName
                address = result.device.address
                rssi = result.rssi
                // The serial is the manufacturer data decoded as UTF-8 and trimmed. With no
                // manufacturer data, sn stays null.
                sn = data.manufacturerData?.let { String(it).trim() }
            }
            // A repeat advertisement from the same address overwrites the earlier entry but still
            // emits DeviceDiscovered, so JS sees every update with a fresh rssi.
            discoveredDevicesMap[device.address] = device
            sendEvent("DeviceDiscovered", deviceParams(device.address).apply {
                putString("name", device.name)
                putInt("rssi", device.rssi)
                putString("sn", device.sn)
            })
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "扫描失败: errorCode=$errorCode")
        }
    }

    @ReactMethod
    fun startScan(promise: Promise) {
        // If there is no adapter, or no LE scanner because Bluetooth is off, the call rejects with
        // E_BLUETOOTH_UNAVAILABLE before touching the map.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
            ?: return promise.reject("E_BLUETOOTH_UNAVAILABLE", "蓝牙不可用")
        // Each scan starts from an empty map, so stopScan's count covers only the current scan.
        discoveredDevicesMap.clear()
        scanner.startScan(scanCallback)
        promise.resolve(null)
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        // Resolves the number of distinct addresses seen. The map itself is kept after stopping.
        promise.resolve(discoveredDevicesMap.size)
    }

    // ========== 连接与绑定 ==========

    @ReactMethod
    fun connect(peripheralUUID: String, promise: Promise) = executeActualConnect(peripheralUUID, promise)

    /**
     * BleMaster 的看门狗负责连接、发现服务与配置；监听器在 CONFIG_SUCCESS 时开始绑定，超时由 mainHandler 兜底。
     */
    fun executeActualConnect(peripheralUUID: String, promise: Promise) {
        // Any previous link is released and forgotten first. Commands therefore fail with
        // E_NOT_CONNECTED until the new bind succeeds.
        bleMaster?.release()
        bleMaster = null
        bleCmdManager = null
        isConnecting = true
        compatLog("connect uuid=$peripheralUUID")
        val master = BleMaster(reactApplicationContext, peripheralUUID)
        // Shared by the timeout and the listener; whichever flips it first decides the outcome,
        // and the other backs off.
        val connectSettled = AtomicBoolean(false)
        val timeoutRef = AtomicReference<Runnable?>()
        val listener = ConnectAndBindStateListener(
            peripheralUUID, this, connectSettled, timeoutRef, master, promise, AtomicBoolean(false),
        )
        // Held in a reference so the listener can reach the timeout runnable. The timeout reports
        // TIMEOUT to JS, then removes the listener and releases the half-built master.
        timeoutRef.set(Runnable {
            if (connectSettled.compareAndSet(false, true)) {
                sendBluetoothConnectionFailed(peripheralUUID, "TIMEOUT")
                cleanupAndReject(master, listener, "E_CONNECT_TIMEOUT", "设备连接超时", promise)
            }
        })
        // CONNECT_TIMEOUT_MS is 30 s from this point.
        mainHandler.postDelayed(timeoutRef.get()!!, CONNECT_TIMEOUT_MS)
        master.addStateListener(listener)
        // 看门狗在构造时已开始连接：注册前就已配置成功的，补发一次（isHandled 防重复绑定）。
        if (master.currentState == BleMaster.StateName.CONFIG_SUCCESS) listener.onStateChanged(BleMaster.StateName.CONFIG_SUCCESS)
    }

    /**
     * Runs on CONFIG_SUCCESS. A fresh BleOtaClient sends requestBind, and the result map is handed
     * on through getSSN, eventually becoming the value connect resolves with.
     */
    fun startBindingSequenceInStateListener(
        bleMaster: BleMaster,
        peripheralUUID: String,
        promise: Promise,
        stateListener: StateListener,
    ) {
        val manager = BleOtaClient(bleMaster)
        manager.requestBind(object : Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                // A false flag means the attempt already ended through timeout, failure or
                // disconnect, so a late reply is ignored instead of reopening it.
                if (!isConnecting) return
                compatLog("requestBind success uuid=$peripheralUUID, begin getSSN")
                manager.getSSN(BindSsnCallback(this@RecPointModule, manager, bleMaster, stateListener, promise, result))
            }

            override fun onError(t: Throwable) {
                if (!isConnecting) return
                cleanupAndReject(bleMaster, stateListener, "E_REQUEST_BIND_FAILED", "请求绑定失败: ${t.message}", promise)
            }
        })
    }

    /**
     * Caches the SN before confirming, so a disconnect event during or after binding can still
     * report it.
     */
    fun executeFinalBindConfirm(
        manager: BleOtaClient,
        sn: String,
        bleMaster: BleMaster,
        stateListener: StateListener,
        promise: Promise,
        result: Map<String, Any>,
    ) {
        cachedDeviceSn = sn
        bindConfirmWithUnifiedCallback(manager, sn, object : Callback<Map<String, Any>> {
            override fun onSuccess(confirmResult: Map<String, Any>) {
                compatLog("bindConfirm success sn=$sn result=$confirmResult, begin setTime")
                manager.setTime(
                    FinalBindConfirmSetTimeCallback(this@RecPointModule, sn, bleMaster, manager, stateListener, promise, result),
                )
            }

            override fun onError(t: Throwable) {
                cleanupAndReject(bleMaster, stateListener, "E_BIND_CONFIRM_FAILED", "绑定确认失败: ${t.message}", promise)
            }
        })
    }

    /** 连接流程与 confirmBinding 共用的 bindConfirm 入口。 */
    fun bindConfirmWithUnifiedCallback(manager: BleOtaClient, sn: String, callback: Callback<Map<String, Any>>) {
        manager.bindConfirm(sn, callback)
    }

    /** 保留 BleMaster 与命令客户端；状态监听器继续留着，断开时 JS 仍能收到事件。 */
    fun handleConnectSuccess(
        bleMaster: BleMaster,
        manager: BleOtaClient,
        listener: StateListener,
        promise: Promise,
        requestBindResult: Map<String, Any?>,
    ) {
        // Clearing the flag makes the requestBind callbacks of this attempt return early if they
        // fire again. From here on, withManager and disconnect use the stored master and client,
        // and the promise resolves with the requestBind result passed through toWritableMap.
        isConnecting = false
        this.bleMaster = bleMaster
        bleCmdManager = manager
        compatLog("connect success sn=$cachedDeviceSn listener=${listener.javaClass.simpleName}")
        promise.resolve(toWritableMap(requestBindResult))
    }

    /**
     * Removes the listener before releasing, so the released master no longer calls it for an
     * attempt that failed.
     */
    fun cleanupAndReject(bleMaster: BleMaster, stateListener: StateListener, code: String, message: String, promise: Promise) {
        isConnecting = false
        bleMaster.removeStateListener(stateListener)
        bleMaster.release()
        compatLog("connect failed code=$code message=$message")
        promise.reject(code, message)
    }

    /** 释放连接；保留的状态监听器把 DISCONNECTED 告知 JS。 */
    @ReactMethod
    fun disconnect(promise: Promise) {
        // Fields are cleared before the release, so commands issued meanwhile see no client.
        // Resolves true only when a link existed.
        val master = bleMaster
        bleMaster = null
        bleCmdManager = null
        isConnecting = false
        master?.release()
        promise.resolve(master != null)
    }

    // ========== 设备命令 ==========

    private inline fun withManager(promise: Promise, block: (BleOtaClient) -> Unit) {
        // Reads bleCmdManager once, so the block keeps working with that client even if disconnect
        // clears the field meanwhile.
        val manager = bleCmdManager ?: return promise.reject("E_NOT_CONNECTED", "设备未连接")
        block(manager)
    }

    @ReactMethod
    fun confirmBinding(promise: Promise) = withManager(promise) {
        it.getSSN(ConfirmBindingSsnCallback(promise, this, it))
    }

    @ReactMethod
    fun getBatteryStatus(promise: Promise) = withManager(promise) { it.getBatteryStatus(BatteryStatusCallback(promise, this)) }

    @ReactMethod
    fun getCommonInfo(promise: Promise) = withManager(promise) { it.getGeneralInfo(CommonInfoCallback(promise, this)) }

    @ReactMethod
    fun getDeviceSsn(promise: Promise) = withManager(promise) { it.getSSN(DeviceSsnCallback(promise, this)) }

    @ReactMethod
    fun getStorageInfo(promise: Promise) = withManager(promise) { it.getStorageCapacity(StorageInfoCallback(promise, this)) }

    /** SettingsCommand 模式 1：只读。 */
    @ReactMethod
    fun readSettings(promise: Promise) = withManager(promise) {
        // Mode 1 only reads, so the value arguments are passed as zeros.
        it.handleSettings(1, 0, 0, 0, 0, 0, 0, ReadSettingsCallback(promise, this))
    }

    /** SettingsCommand 模式 2：按 JS 给出的值写入，键名与读取结果相同。 */
    @ReactMethod
    fun writeCommonSettings(settings: ReadableMap, promise: Promise) = withManager(promise) {
        // Each JS number is narrowed with toByte, so 300 becomes 44, and auto_shutdown goes
        // through toShort. A missing key makes getInt throw before anything is sent.
        val settingByte = { key: String -> settings.getInt(key).toByte() }
        it.handleSettings(
            2, settingByte("rec_secret"), settingByte("rec_scene"), settingByte("rec_mode"), settingByte("mic_gain"), settingByte("adc_gain"),
            settings.getInt("auto_shutdown").toShort(), WriteCommonSettingsCallback(promise, this),
        )
    }

    @ReactMethod
    fun syncDeviceTime(promise: Promise) = withManager(promise) { it.setTime(SyncDeviceTimeCallback(promise, this)) }

    @ReactMethod
    fun pauseRecording(sessionId: Int, promise: Promise) = withManager(promise) {
        it.pauseRecord(sessionId, PauseRecordingCallback(promise, this))
    }

    @ReactMethod
    fun resumeRecording(sessionId: Int, promise: Promise) = withManager(promise) {
        it.resumeRecord(sessionId, ResumeRecordingCallback(promise, this))
    }

    @ReactMethod
    fun stopRecording(promise: Promise) = withManager(promise) {
        it.stopRecord(object : Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                Log.i(TAG, "停止录音成功: $result")
                // A missing session_id becomes -1 and a missing file_size 0. A size of 0 skips the
                // restart in onRecordingStopped.
                onRecordingStopped((result["session_id"] as? Number)?.toInt() ?: -1, (result["file_size"] as? Number)?.toInt() ?: 0)
                promise.resolve(toWritableMap(result))
            }

            override fun onError(t: Throwable) {
                promise.reject("E_STOP_RECORD_FAILED", "停止录音失败: ${t.message}", t)
            }
        })
    }

    // ========== 开始录音、BLE 同传、停止同传与实时流 ==========

    /** 开始录音命令进行中，回调（成功或失败）清除后才能再次开始。 */
    @Volatile
    var isStartRecordingInProgress = false

    /** 开始录音时 JS 给出的设备类型（"JL" 为杰理设备），自动同传用它，也是同传文件名中的标记。 */
    @Volatile
    var bleDeviceType = ""

    /** 自动同传的录音会话（-1：无）、其场景、停止回复宣布的最终大小与重启次数。 */
    @Volatile
    var recordingSessionId = -1

    /**
     * Stays 1 until rememberRecordingSession sets it.
     */
    @Volatile
    var recordingScene = 1

    /**
     * Stays 0 until the stop reply announces the size; 0 leaves an automatic sync open-ended.
     */
    @Volatile
    var recordingFinalFileSize = 0

    /**
     * Replaced rather than reset for each session, so a sync still holding the old counter cannot
     * raise the new session's count.
     */
    @Volatile
    var recordingSyncRestartCount = AtomicInteger(0)

    /** 每次新同传、停止或被取代时递增；回调据其开始时的代次丢弃过期结果。 */
    val bleSyncGeneration = AtomicInteger(0)

    /** 上次成功的路径（普通或 Jie 兼容），杰理设备下次同传先用它。 */
    @Volatile
    var preferJieCompatBleSync = false

    /** 进行中的同传命令，停止时取消它。 */
    @Volatile
    var lastBleSyncPriorityCommand: CommandTask? = null

    @Volatile
    var isBleSyncInFlight = false
        /**
         * Only setBleSyncInFlight writes the flag, so every change is logged with its reason.
         */
        private set

    fun setBleSyncInFlight(inFlight: Boolean, reason: String) {
        isBleSyncInFlight = inFlight
        Log.d(TAG, "bleSyncInFlight=$inFlight reason=$reason")
    }

    /**
     * Case-insensitive, so "jl" also selects the Jie path.
     */
    private fun isJieDeviceType(deviceType: String) = deviceType.equals("JL", ignoreCase = true)

    /**
     * Created on every call, so syncs still work if the directory was deleted.
     */
    private fun bleSyncDir() = File(reactApplicationContext.filesDir, "ble_sync").apply { mkdirs() }

    @ReactMethod
    fun startRecording(scene: Int, deviceType: String, promise: Promise) = withManager(promise) {
        if (isStartRecordingInProgress) {
            return@withManager promise.reject("E_START_RECORD_IN_PROGRESS", "开始录音进行中")
        }
        isStartRecordingInProgress = true
        // Stored before the command is sent, so startBleSyncFileForRecordingSession reads the
        // device type from this call.
        bleDeviceType = deviceType
        it.startRecord(scene.toByte(), RecPointModuleStartRecordingCallback(this, promise))
    }

    /**
     * Resets the final size to 0, meaning not yet announced, so the first automatic sync runs
     * without an expected size until the stop reply arrives.
     */
    fun rememberRecordingSession(sessionId: Int, scene: Int) {
        recordingSessionId = sessionId
        recordingScene = scene
        recordingFinalFileSize = 0
        recordingSyncRestartCount = AtomicInteger(0)
    }

    /**
     * 停止回复宣布录音的最终大小。自动同传若已提前结束（如暂停太久）且文件未满该大小，按该大小续传重启。
     */
    fun onRecordingStopped(sessionId: Int, fileSize: Int) {
        // Replies for any session other than the remembered one are ignored.
        if (sessionId != recordingSessionId) return
        recordingFinalFileSize = fileSize
        val landed = findNonEmptyReceivedAudioForSession(bleSyncDir(), sessionId)
        // A restart needs a known size, no sync running, and no landed file reaching that size.
        // With fileSize 120000 and an 80000-byte file, the sync restarts with attempt 1 and
        // resumes toward 120000. A 120000-byte file counts as complete, and nothing restarts.
        if (fileSize > 0 && !isBleSyncInFlight && (landed == null || !isCompleteForCurrentSync(true, fileSize, landed))) {
            startBleSyncFileForRecordingSession(sessionId, recordingScene, recordingSyncRestartCount.incrementAndGet(), "StopRecording", null)
        }
    }

    /**
     * 录音会话的自动同传：录音中文件仍在增长、大小未知（0），停止回复的大小帧让同传收尾；
     * 重启（attempt > 0）先停掉设备上旧的传输，再带着最终大小从已落盘的字节续传。
     */
    fun startBleSyncFileForRecordingSession(sessionId: Int, scene: Int, attempt: Int, sourceTag: String, promise: Promise?) {
        val manager = bleCmdManager
        // Past MAX_RECORDING_SYNC_RESTARTS (3) attempts, or without a client, nothing starts. An
        // automatic sync, which has no promise, reports FileDownloadFailed; an app call gets a
        // rejection.
        if (manager == null || attempt > MAX_RECORDING_SYNC_RESTARTS) {
            val message = if (manager == null) "设备未连接" else "自动同传重启次数已用尽"
            Log.w(TAG, "[$sourceTag] 自动同传未开始 sessionId=$sessionId attempt=$attempt: $message")
            if (promise == null) {
                sendEvent("FileDownloadFailed", Arguments.createMap().apply {
                    putString("error", message)
                    putInt("sessionId", sessionId)
                })
            }
            promise?.reject("E_SYNC_FILE_EXCEPTION", message)
            return
        }
        // The announced size applies only to the remembered session; otherwise 0 leaves the size
        // open.
        val finalSize = if (sessionId == recordingSessionId) recordingFinalFileSize else 0
        val item = FileChunk().apply {
            id = sessionId
            size = finalSize
            this.scene = scene
        }
        // Read once, so the sync and its file name use the same type even if startRecording
        // changes it meanwhile.
        val deviceType = bleDeviceType
        val jie = isJieDeviceType(deviceType)
        // On a restart, an explicit stopSync goes to the device first, without waiting for its
        // reply.
        if (attempt > 0) manager.stopSync(RecPointModuleStopSyncCallback(sessionId))
        stopBleSyncThenRun(manager, sourceTag) {
            // An expected size is required only when the final size is known. The Jie path is
            // tried first only for JL devices whose last successful sync used it.
            startBleSync(
                bleSyncDir(), sessionId, true, sourceTag, item, manager, bleSyncGeneration.incrementAndGet(),
                recordingSyncRestartCount, System.currentTimeMillis(), deviceType, promise, finalSize > 0, finalSize,
                jie, AtomicBoolean(false), jie && preferJieCompatBleSync,
            )
        }
    }

    /** 同步一个文件到 files/ble_sync：fileSize 为列表给出的大小（0：未知）。 */
    @ReactMethod
    fun syncFile(sessionId: Int, fileSize: Int, scene: Int, deviceType: String, promise: Promise) = withManager(promise) { manager ->
        val item = FileChunk().apply {
            id = sessionId
            size = fileSize
            this.scene = scene
        }
        val jie = isJieDeviceType(deviceType)
        stopBleSyncThenRun(manager, "AppSyncFile") {
            // A manual sync gets its own restart counter and never touches the recording session's
            // count. A fileSize of 0 leaves the expected size open.
            startBleSync(
                bleSyncDir(), sessionId, false, "AppSyncFile", item, manager, bleSyncGeneration.incrementAndGet(),
                AtomicInteger(0), System.currentTimeMillis(), deviceType, promise, fileSize > 0, fileSize,
                jie, AtomicBoolean(false), jie && preferJieCompatBleSync,
            )
        }
    }

    /** 一次同传尝试：普通 syncFile，或 Jie 兼容的 syncFileForJieVersion；文件名标记为设备类型。 */
    fun startBleSync(
        targetDir: File,
        sessionId: Int,
        isRecordingAutoSync: Boolean,
        sourceTag: String,
        item: FileChunk,
        manager: BleOtaClient,
        syncGenAtStart: Int,
        recordingSyncRestartCount: AtomicInteger,
        syncStartedAt: Long,
        deviceType: String,
        promise: Promise?,
        requireExpectedFileSize: Boolean,
        initialFileSize: Int,
        isJLDeviceForBleSync: Boolean,
        retriedWithJieCompat: AtomicBoolean,
        useJieCompat: Boolean,
    ) {
        // Marked in flight before the command goes out, so a concurrent stop or new sync goes
        // through stopBleSyncThenRun.
        setBleSyncInFlight(true, "$sourceTag:start sessionId=$sessionId")
        Log.i(
            TAG,
            "[$sourceTag] 开始同传 sessionId=$sessionId useJieCompat=$useJieCompat autoSync=$isRecordingAutoSync " +
                "restarts=${recordingSyncRestartCount.get()} expected=$initialFileSize deviceType=$deviceType",
        )
        // The callback gets every parameter of this attempt plus fresh flags and counters. With
        // them it can drop results from a stale generation and judge the landed file against the
        // expected size.
        val callback = RecPointModuleSyncCallback(
            AtomicBoolean(false), sourceTag, sessionId, useJieCompat, this, syncStartedAt, syncGenAtStart,
            initialFileSize, promise, requireExpectedFileSize, isJLDeviceForBleSync, retriedWithJieCompat, targetDir,
            isRecordingAutoSync, item, manager, AtomicInteger(0), AtomicLong(syncStartedAt), recordingSyncRestartCount,
            deviceType,
        )
        // The returned command is kept so cancelRunningBleSync can cancel it.
        lastBleSyncPriorityCommand = if (useJieCompat) {
            manager.syncFileForJieVersion(deviceType, item, targetDir, callback)
        } else {
            manager.syncFile(deviceType, item, targetDir, callback)
        }
    }

    /** 普通同传失败后是否值得用 Jie 兼容重试：被取消的不算。 */
    fun shouldRetryBleSyncWithJieCompat(t: Throwable) = t !is CancellationException

    /** 该会话已落盘的非空文件（两种路径的 received_audio_<标记>_<会话>.*），取最大的。 */
    fun findNonEmptyReceivedAudioForSession(targetDir: File, sessionId: Int): File? =
        targetDir.listFiles { f ->
            f.name.startsWith("received_audio_") && f.nameWithoutExtension.endsWith("_$sessionId") && f.length() > 0
        }?.maxByOrNull { it.length() }

    /** 非空，且需要预期大小时不小于它（预期大小未知则不算完整）。 */
    fun isCompleteForCurrentSync(requireExpectedFileSize: Boolean, initialFileSize: Int, file: File) =
        file.length() > 0 && (!requireExpectedFileSize || (initialFileSize > 0 && file.length() >= initialFileSize))

    /** 有 promise 时以文件 resolve，否则（自动同传）发 FileDownloaded 事件。 */
    fun finalizeBleSyncedDiskFile(file: File, sessionId: Int, sourceTag: String, promise: Promise?) {
        Log.i(TAG, "[$sourceTag] 同传完成 sessionId=$sessionId path=${file.absolutePath} size=${file.length()}")
        val result = Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putString("filePath", file.absolutePath)
            // The file length is narrowed to Int.
            putInt("fileSize", file.length().toInt())
        }
        // When a promise is present it takes the result instead of the event, so JS gets exactly
        // one of the two.
        if (promise == null) sendEvent("FileDownloaded", result) else promise.resolve(result)
    }

    fun sendProgressEvent(progress: Int, sessionId: Int) = sendEvent("FileDownloadProgress", Arguments.createMap().apply {
        putInt("sessionId", sessionId)
        putInt("progress", progress)
    })

    /** 让进行中的同传过期并取消其命令；其迟到的回调按代次丢弃。 */
    private fun cancelRunningBleSync(sourceTag: String) {
        // Incrementing the generation first makes every callback of the running sync stale before
        // its command is cancelled.
        Log.i(TAG, "[$sourceTag] 取消进行中的同传 gen=${bleSyncGeneration.incrementAndGet()}")
        lastBleSyncPriorityCommand?.cancel()
    }

    /** 停止同传；也放弃录音的自动同传，停止录音时不再重启。 */
    @ReactMethod
    fun stopSync(promise: Promise) = withManager(promise) {
        recordingSessionId = -1
        cancelRunningBleSync("AppStopSync")
        // The device is told to stop even when isBleSyncInFlight is false.
        it.stopSync(StopSyncCallback(promise))
    }

    /** 新动作先停掉进行中的同传（无论停止成败、或迟迟没有回复）再执行。 */
    fun stopBleSyncThenRun(manager: BleOtaClient, sourceTag: String, onDone: () -> Unit) {
        // With nothing in flight, onDone runs at once on the calling thread; otherwise it runs
        // later on the main thread.
        if (!isBleSyncInFlight) return onDone()
        cancelRunningBleSync(sourceTag)
        // Shared by the stopSync reply and the 5 s wait. continueOnce lets only the first of them
        // run onDone, so a reply arriving after the timeout does nothing.
        val continued = AtomicBoolean(false)
        manager.stopSync(RecPointModuleStopSyncThenRunCallback(sourceTag, continued, this, onDone))
        mainHandler.postDelayed({ continueOnce(continued, sourceTag, this, onDone, "stopSync 超时") }, STOP_SYNC_WAIT_MS)
    }

    /**
     * For 20 bytes this prints len=20, the first 16 bytes as two-digit hex and then " ..."; 16
     * bytes or fewer are printed in full.
     */
    fun summarizeBytesHex(data: ByteArray): String =
        "len=${data.size} hex=" + data.take(16).joinToString(" ") { "%02X".format(it) } + if (data.size > 16) " ..." else ""

    /**
     * 把录音以杰理流拉下来（streamForJieVersion）：原始流转储、随原始流增长的增量 MP3、流解码的 PCM，
     * 结束后以三个文件 resolve。
     */
    @ReactMethod
    fun streamFileToRTASR(sessionId: Int, fileSize: Int, promise: Promise) = withManager(promise) { manager ->
        val dir = File(reactApplicationContext.filesDir, "ble_rtasr").apply { mkdirs() }
        // Each session writes three files under ble_rtasr. Every writer opens its file fresh, so a
        // rerun for the same session overwrites the earlier output.
        val rawDumpWriter = BleRtasrRawStreamDumpWriter(File(dir, "rtasr_$sessionId.raw"))
        val transcoder = BleRtasrIncrementalMp3Transcoder(rawDumpWriter.file, File(dir, "rtasr_$sessionId.mp3"), sessionId)
        val decoder = BleRtasrAudioDecoder(File(dir, "rtasr_$sessionId.pcm"), sessionId)
        // Filled by the stream listener and reported in the result.
        val rawChunkCount = AtomicInteger(0)
        val rawBytes = AtomicInteger(0)
        // fileSize becomes the chunk size; scene stays 0.
        val item = FileChunk().apply {
            id = sessionId
            size = fileSize
        }
        val streamListener = RecPointModuleStreamListener(rawChunkCount, rawBytes, rawDumpWriter, sessionId, this, transcoder, decoder)
        // 结束时转码与解码收尾会等待解码线程，不在主线程做。
        val finish = { error: Throwable? ->
            Thread {
                // runCatching turns a failure in closing, decoding or encoding into the rejection.
                // The steps run in the order raw dump, PCM, then MP3, and stop at the first
                // failure.
                val outcome = runCatching {
                    rawDumpWriter.close()
                    val pcm = decoder.finish()
                    val mp3 = transcoder.finish()
                    Arguments.createMap().apply {
                        putInt("sessionId", sessionId)
                        putInt("rawChunks", rawChunkCount.get())
                        putInt("rawBytes", rawBytes.get())
                        putString("rawPath", rawDumpWriter.file.absolutePath)
                        putString("mp3Path", mp3.absolutePath)
                        putString("pcmPath", pcm.absolutePath)
                    }
                }
                // The promise is settled on the main thread.
                mainHandler.post {
                    // An error from the stream takes precedence over an error from the finishing
                    // steps.
                    val t = error ?: outcome.exceptionOrNull()
                    if (t == null) promise.resolve(outcome.getOrNull()) else promise.reject("E_STREAM_FAILED", "实时流失败: ${t.message}", t)
                }
            }.start()
        }
        // Any running BLE sync is stopped before streaming starts.
        stopBleSyncThenRun(manager, "streamFileToRTASR") {
            manager.streamForJieVersion(item, streamListener, object : Callback<VoidResult> {
                override fun onSuccess(result: VoidResult) = finish(null)

                override fun onError(t: Throwable) = finish(t)
            })
        }
    }

    /** 把原始杰理流原样追加到文件。 */
    class BleRtasrRawStreamDumpWriter(val file: File) {
        /**
         * Opened at construction, truncating any previous dump. FileOutputStream is unbuffered, so
         * each append is one write to the file.
         */
        private val out = FileOutputStream(file)

        @Throws(IOException::class)
        fun append(data: ByteArray) = out.write(data)

        fun close() = out.close()
    }

    /**
     * 原始流每多出 MP3_STEP_BYTES，把已到的转储整个解码（JlOpusDecodeStateCallback 等待结果），
     * 再把新增的 PCM 编码追加到 MP3。
     */
    class BleRtasrIncrementalMp3Transcoder(private val rawFile: File, private val mp3File: File, private val sessionId: Int) {
        /**
         * The encoder expects 16 kHz, 16-bit, mono, signed little-endian PCM, and 32 is the
         * bitrate argument.
         */
        private val encoder = LameEncoder(
            AudioFormat(RTASR_SAMPLE_RATE.toFloat(), 16, 1, true, false), 32,
            LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false,
        )
        private val out = FileOutputStream(mp3File)
        private val mp3Buffer = ByteArray(encoder.getMP3BufferSize())
        /**
         * Raw bytes reported so far, raw bytes covered by the last transcode, and PCM bytes
         * already fed to the encoder.
         */
        private var rawTotal = 0
        private var transcodedRaw = 0
        private var encodedPcm = 0

        /**
         * With MP3_STEP_BYTES at 16384, totals of 10000 and then 17000 trigger nothing and then a
         * transcode; the next transcode needs 33384. Synchronized with finish, so the final
         * transcode cannot overlap one triggered by the stream.
         */
        @Synchronized
        fun onRawAppended(totalRawBytes: Int) {
            rawTotal = totalRawBytes
            if (totalRawBytes - transcodedRaw >= MP3_STEP_BYTES) transcode()
        }

        @Synchronized
        fun finish(): File {
            try {
                // Leftover raw bytes below one step are transcoded here, then the encoder's
                // buffered tail is flushed. The finally block closes the encoder and the file even
                // if decoding times out.
                if (rawTotal > transcodedRaw) transcode()
                out.write(mp3Buffer, 0, encoder.encodeFinish(mp3Buffer))
            } finally {
                encoder.close()
                out.close()
            }
            return mp3File
        }

        private fun transcode() {
            // Each pass decodes the whole dump again into the .pcm side file and skips the first
            // encodedPcm bytes, so the MP3 only gains the new tail. The decoded prefix is expected
            // to stay the same from pass to pass.
            val pcm = decodeJlOpusFile(rawFile, File(rawFile.path + ".pcm")).readBytes()
            while (encodedPcm < pcm.size) {
                // Feeds at most getPCMBufferSize() bytes per encodeBuffer call, and the last piece
                // takes the remainder.
                val n = minOf(encoder.getPCMBufferSize(), pcm.size - encodedPcm)
                out.write(mp3Buffer, 0, encoder.encodeBuffer(pcm, encodedPcm, n, mp3Buffer))
                encodedPcm += n
            }
            // rawTotal cannot change during a transcode, because both entry points hold the same
            // lock.
            transcodedRaw = rawTotal
            Log.d(TAG, "[streamFileToRTASR] MP3 增量转码 sessionId=$sessionId raw=$rawTotal pcm=${pcm.size}")
        }

        /**
         * Turns OpusManager's callback-based decode into a blocking call. The callback is handed
         * the path holder, the latch and the error holders, and this thread waits on the latch for
         * at most JL_DECODE_TIMEOUT_S seconds.
         */
        private fun decodeJlOpusFile(input: File, output: File): File {
            val completedPath = AtomicReference<String?>()
            val latch = CountDownLatch(1)
            val errorCode = AtomicInteger(0)
            val errorMessage = AtomicReference<String?>()
            OpusManager().decodeFile(
                input.absolutePath, output.absolutePath,
                JlOpusDecodeStateCallback(completedPath, latch, errorCode, errorMessage),
            )
            if (!latch.await(JL_DECODE_TIMEOUT_S, TimeUnit.SECONDS)) throw IOException("JL opus 解码超时")
            // A null path after the latch opened means failure, reported with the recorded code
            // and message.
            return completedPath.get()?.let(::File)
                ?: throw IOException("JL opus 解码失败 code=${errorCode.get()} ${errorMessage.get()}")
        }
    }

    /** 杰理 opus 流解码，PCM 追加到文件。 */
    class BleRtasrAudioDecoder(private val pcmFile: File, private val sessionId: Int) {
        /**
         * Opened at construction. Stream decoding starts at once, and each decoded PCM block is
         * appended as it arrives.
         */
        private val out = FileOutputStream(pcmFile)
        private val opus = OpusManager().apply {
            startDecodeStream(object : OnDecodeStreamCallback {
                override fun onStart() = Unit

                override fun onDecodeStream(pcm: ByteArray) = out.write(pcm)

                override fun onComplete(path: String?) = Unit

                // Decoding errors are only logged, so finish still returns whatever PCM was
                // written.
                override fun onError(code: Int, message: String?) {
                    Log.w(TAG, "[streamFileToRTASR] 流解码失败 sessionId=$sessionId code=$code $message")
                }
            })
        }

        fun writeAudioStream(data: ByteArray) = opus.writeAudioStream(data)

        fun finish(): File {
            opus.stopDecodeStream()
            out.close()
            return pcmFile
        }
    }

    @ReactMethod
    fun getFileList(promise: Promise) = withManager(promise) { it.getFiles(FileListCallback(promise)) }

    @ReactMethod
    fun deleteFile(sessionId: Int, promise: Promise) = withManager(promise) {
        it.deleteFile(sessionId, DeleteFileCallback(promise, this))
    }

    @ReactMethod
    fun enableUDiskAbility(enable: Boolean, promise: Promise) = withManager(promise) {
        // The mode byte is 1 to enable and 0 to disable.
        it.setUDiskMode((if (enable) 1 else 0).toByte(), EnableUDiskAbilityCallback(promise))
    }

    @ReactMethod
    fun factoryReset(promise: Promise) = withManager(promise) { it.resetFactory(FactoryResetCallback(promise)) }

    // ========== Wi-Fi 模式 ==========

    /** enableWiFiMode 的命令段（getGeneralInfo -> setWifiMode）进行中。 */
    @Volatile
    var isEnableWiFiModeInProgress = false

    /** 设备已切换到 Wi-Fi 模式（setWifiMode 成功）。 */
    @Volatile
    var isDeviceWiFiModeEnabled = false

    /**
     * 让设备开启 Wi-Fi 模式，resolve 设备的 Wi-Fi MAC（skipGeneralInfo 时不读取，为空串）。
     * 还没有命令客户端时先为 peripheralUUID 建起 BLE 命令栈。
     */
    @ReactMethod
    fun enableWiFiMode(peripheralUUID: String, skipGeneralInfo: Boolean, promise: Promise) {
        // An existing command client is reused; otherwise a separate BLE link is built for this
        // call without running requestBind.
        if (bleCmdManager != null) {
            enableWiFiModeWithInitializedBleManager(promise, skipGeneralInfo)
        } else {
            initializeRyBleStackAndEnableWiFiMode(peripheralUUID, promise, skipGeneralInfo)
        }
    }

    /** BleMaster 的看门狗连接并配置；InitStateListener 在 CONFIG_SUCCESS 时建命令客户端并继续，超时与连接相同。 */
    fun initializeRyBleStackAndEnableWiFiMode(peripheralUUID: String, promise: Promise, skipGeneralInfo: Boolean) {
        // Unlike connect, the new master is stored at once, before configuration finishes, and
        // bleCmdManager stays null here.
        bleMaster?.release()
        val master = BleMaster(reactApplicationContext, peripheralUUID)
        bleMaster = master
        val settled = AtomicBoolean(false)
        // Declared before the timeout so the timeout can remove it. It is assigned before the
        // timeout is posted, so it is always set when the timeout runs.
        lateinit var listener: InitStateListener
        val timeoutRunnable = Runnable {
            if (settled.compareAndSet(false, true)) {
                master.removeStateListener(listener)
                promise.reject("E_RY_BLE_STACK_INIT_TIMEOUT", "初始化RY BLE命令栈超时")
            }
        }
        listener = InitStateListener(peripheralUUID, settled, this, timeoutRunnable, master, promise, skipGeneralInfo)
        mainHandler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT_MS)
        master.addStateListener(listener)
        // 看门狗在 BleMaster 构造时就开始连接：加上监听器之前已到的状态补报一次（settled 保证只结算一次）
        listener.onStateChanged(master.currentState)
    }

    fun enableWiFiModeWithInitializedBleManager(promise: Promise, skipGeneralInfo: Boolean) {
        val manager = bleCmdManager ?: return promise.reject("E_NOT_CONNECTED", "设备未连接")
        // A second call while one is running is rejected rather than sending overlapping commands.
        if (isEnableWiFiModeInProgress) return promise.reject("E_WIFI_MODE_IN_PROGRESS", "正在启用Wi-Fi模式")
        isEnableWiFiModeInProgress = true
        // The timeout clears the in-progress flag so a later call can try again.
        val timeoutRunnable = Runnable {
            isEnableWiFiModeInProgress = false
            promise.reject("E_WIFI_MODE_TIMEOUT", "启用Wi-Fi模式超时")
        }
        mainHandler.postDelayed(timeoutRunnable, ENABLE_WIFI_MODE_TIMEOUT_MS)
        if (skipGeneralInfo) {
            enableWiFiModeSetWifiModeWithResult(manager, timeoutRunnable, promise, "")
        } else {
            manager.getGeneralInfo(EnableWiFiModeCallback(manager, this, timeoutRunnable, promise))
        }
    }

    fun enableWiFiModeSetWifiModeWithResult(manager: BleOtaClient, timeoutRunnable: Runnable, promise: Promise, wifiMac: String) {
        manager.setWifiMode(SetWifiModeResultCallback(this, timeoutRunnable, wifiMac, promise))
    }

    // ========== 设备热点 ==========

    /** 已加入的设备热点的网络回调（onAvailable 时记下）。 */
    @Volatile
    var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /** 向系统登记、持有热点请求的回调；注销它即离开热点。 */
    @Volatile
    var wifiConnector: ConnectivityManager.NetworkCallback? = null

    /** disableWiFi 离开热点前登记的 [DisableWiFiCallback]（热点断开时记录日志），下次 connectToWiFi 时注销。 */
    private var wifiLostCallback: ConnectivityManager.NetworkCallback? = null

    private val connectivityManager
        get() = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * 加入录音笔的热点（bssid 可空，如 enableWiFiMode 给出的 MAC），resolve true。先起本机的 Wi-Fi 文件服务：
     * 加入后录音笔连入它，JS 收到 WifiDeviceConnected。
     */
    @ReactMethod
    fun connectToWiFi(ssid: String, bssid: String?, promise: Promise) {
        // Separators are dropped and letters uppercased, so a MAC written with dashes or colons
        // leaves twelve characters for Utils.formatMacAddress. Any other length gives null, and
        // the BSSID is not pinned.
        val normalizedBssid = bssid?.filter { it.isLetterOrDigit() }?.uppercase()?.takeIf { it.length == 12 }
            ?.let { Utils.formatMacAddress(it) }
        emitNativeBridgeLog("WIFI", "native connectToWiFi ssid=$ssid bssid=$normalizedBssid wifiMode=$isDeviceWiFiModeEnabled")
        // An earlier request or loss watcher is unregistered first, so a repeated call replaces
        // the hotspot request instead of adding another.
        wifiConnector?.let { connectivityManager.unregisterNetworkCallback(it) }
        wifiLostCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        wifiConnector = null
        wifiNetworkCallback = null
        wifiLostCallback = null
        wifiFileService()
        val settled = AtomicBoolean(false)
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // On Android 10 and later, the specifier names the SSID and, when known, the BSSID, and
        // the system asks the user to approve the connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).apply {
                normalizedBssid?.let { setBssid(MacAddress.fromString(it)) }
            }.build())
        } else {
            // Android 10 以前没有 WifiNetworkSpecifier：在已保存的同名网络里按状态挑一个启用，再等 Wi-Fi 可用
            val wifiManager = reactApplicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // WifiConfiguration.SSID holds the name in double quotes, hence the quoted comparison.
            val config = wifiManager.configuredNetworks.orEmpty().filter { it.SSID == "\"$ssid\"" }
                .sortedWith(WifiStatusComparator()).firstOrNull()
            // If no saved network has that name, or enabling it fails, the call rejects at once
            // without posting a timeout.
            if (config == null || !wifiManager.enableNetwork(config.networkId, true)) {
                return connectToWiFiRejectOnce(settled, promise, "E_WIFI_UNAVAILABLE", "无法连接到设备热点")
            }
        }
        // The timeout unregisters only if this request is still current. A newer connectToWiFi
        // that replaced wifiConnector keeps its own request.
        lateinit var callback: ConnectToWiFiCallback
        val timeoutRunnable = Runnable {
            if (wifiConnector === callback) {
                connectivityManager.unregisterNetworkCallback(callback)
                wifiConnector = null
            }
            connectToWiFiRejectOnce(settled, promise, "E_WIFI_TIMEOUT", "连接设备热点超时")
        }
        callback = ConnectToWiFiCallback(ssid, this, timeoutRunnable, settled, promise, normalizedBssid)
        wifiConnector = callback
        mainHandler.postDelayed(timeoutRunnable, CONNECT_WIFI_TIMEOUT_MS)
        // The request is made last, after the timeout is posted and wifiConnector is set, so an
        // immediate onAvailable finds both in place.
        connectivityManager.requestNetwork(request.build(), callback)
    }

    /**
     * This and the reject below share one settled flag, so the first of success, failure or
     * timeout wins.
     */
    fun connectToWiFiResolveOnce(settled: AtomicBoolean, promise: Promise, value: Any?) {
        if (settled.compareAndSet(false, true)) promise.resolve(value)
    }

    fun connectToWiFiRejectOnce(settled: AtomicBoolean, promise: Promise, code: String, message: String) {
        if (settled.compareAndSet(false, true)) promise.reject(code, message)
    }

    /** 离开设备热点并关闭 Wi-Fi 文件服务；resolve 此前是否在热点上。 */
    @ReactMethod
    fun disableWiFi(promise: Promise) {
        // True only after onAvailable recorded a network, not while a request is still pending.
        val joined = wifiNetworkCallback != null
        if (joined) {
            // Registered before the request is dropped, so the hotspot's loss can still be logged.
            wifiLostCallback = DisableWiFiCallback().also {
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), it)
            }
        }
        wifiConnector?.let { connectivityManager.unregisterNetworkCallback(it) }
        wifiConnector = null
        wifiNetworkCallback = null
        // Locks the module, the same monitor as the @Synchronized wifiFileService, so the server
        // cannot be torn down while it is being created.
        synchronized(this) {
            otaFileService?.close()
            wsServer?.stop()
            otaFileService = null
            wsServer = null
        }
        promise.resolve(joined)
    }

    // ========== Wi-Fi 文件 ==========

    @Volatile
    var wsServer: WsServer? = null

    /**
     * Created by wifiFileService and cleared only by disableWiFi.
     */
    @Volatile
    var otaFileService: OtaFileService? = null

    /** 每个会话当前的 Wi-Fi 同步代次：新的同步、重试与停止都会换代，旧代次的回调被丢弃。 */
    private val wifiSyncGenerations = ConcurrentHashMap<Int, Int>()
    /**
     * One counter for all sessions, so each generation number is unique across sessions.
     */
    private val wifiSyncGenerationSeq = AtomicInteger()

    /** 每个会话进行中的同步被新同步取代或被停止时，以 E_WIFI_SYNC_CANCELLED 结算其 promise。 */
    private val wifiSyncCancels = ConcurrentHashMap<Int, Runnable>()

    /**
     * 本机的 Wi-Fi 文件服务：录音笔加入热点后作为 WebSocket 客户端连入，端口取自系统属性 [WS_PORT_SETTING]
     * （缺省 [WS_PORT_DEFAULT]）。设备连上后先发问候帧（序号 2），此后发给它的命令才会被处理：收到问候时
     * 以 WifiDeviceConnected 告知 JS，断开时以 WifiDeviceDisconnected。
     */
    @Synchronized
    fun wifiFileService(): OtaFileService = otaFileService ?: run {
        // Integer.getInteger reads a JVM system property and falls back to 8080 when the property
        // is unset or not a number.
        val server = WsServer(Integer.getInteger(WS_PORT_SETTING, WS_PORT_DEFAULT))
        // The filter passes only frames whose WsPdu sequence is 2, so every other frame is ignored
        // by this listener.
        server.addFrameListener(object : FrameListener<WsServer.Frame>({ WsPdu.readSequence(it.payload) == 2.toShort() }) {
            override fun onFrame(frame: WsServer.Frame) =
                sendEvent("WifiDeviceConnected", Arguments.createMap().apply { putString("ip", frame.remoteIp) })
        })
        server.addConnectionListener(object : WsServer.ConnectionListener {
            override fun onConnected(connection: WsServer.Connection) = Unit

            override fun onDisconnected(connection: WsServer.Connection) =
                sendEvent("WifiDeviceDisconnected", Arguments.createMap().apply { putString("ip", connection.remoteIp) })
        })
        val service = OtaFileService(server)
        // The fields are set only after start returns, so a failed start leaves both null and the
        // next call tries again.
        server.start()
        wsServer = server
        otaFileService = service
        service
    }

    /**
     * A session with no entry, as after wifiStopSync, never matches, so all of its callbacks count
     * as stale.
     */
    fun isWifiSyncGenerationCurrent(sessionId: Int, generation: Int) = wifiSyncGenerations[sessionId] == generation

    /**
     * If sessions 5 and then 9 start, they get 1 and 2. A retry of 5 gets 3, and its first
     * attempt's 1 no longer matches.
     */
    fun nextWifiSyncGeneration(sessionId: Int) = wifiSyncGenerationSeq.incrementAndGet().also { wifiSyncGenerations[sessionId] = it }

    @ReactMethod
    fun getWifiFileList(promise: Promise) {
        wifiFileService().getFiles(FileListCallback(promise))
    }

    /**
     * 经 Wi-Fi 把一个录音存到应用目录，resolve 文件路径，进度以 FileDownloadProgress 告知。文件名含 token
     * （空则 "wifi"）；JL 设备存为 .opus，其余为 .mp3。
     */
    @ReactMethod
    fun wifiSyncFile(sessionId: Int, fileSize: Int, scene: Int, token: String?, isJLDevice: Boolean, promise: Promise) {
        val item = FileChunk().apply {
            id = sessionId
            size = fileSize
            this.scene = scene
        }
        val settled = AtomicBoolean(false)
        // The new generation makes any earlier sync for this session stale before that sync's
        // cancel hook runs.
        val generation = nextWifiSyncGeneration(sessionId)
        // put returns the previous hook, which runs at once. An older sync for the same session is
        // therefore rejected with E_WIFI_SYNC_CANCELLED before the new one starts.
        wifiSyncCancels.put(sessionId, Runnable {
            rejectOnce(settled, this, item, promise, "E_WIFI_SYNC_CANCELLED", "Wi-Fi同步已取消", null)
        })?.run()
        // This starts the first attempt, which keeps the generation just taken.
        doWifiSyncFile(
            this, WIFI_SYNC_NO_PROGRESS_MS, wifiFileService(), token?.takeIf { it.isNotBlank() } ?: "wifi", item,
            reactApplicationContext.filesDir, isJLDevice, generation, settled, WIFI_SYNC_RETRY_DELAY_MS, promise, false,
        )
    }

    /** 停止一个会话的 Wi-Fi 同步：进行中的同步以 E_WIFI_SYNC_CANCELLED 结束，设备确认后 resolve。 */
    @ReactMethod
    fun wifiStopSync(sessionId: Int, scene: Int, promise: Promise) {
        // Removing the generation first means no attempt of this session passes the current check
        // any more. The cancel hook then settles its promise, and the device stop is sent
        // regardless.
        wifiSyncGenerations.remove(sessionId)
        wifiSyncCancels.remove(sessionId)?.run()
        wifiFileService().stopSync(FileChunk().apply { id = sessionId; this.scene = scene }, WifiStopSyncCallback(promise))
    }

    // ========== 固件升级 ==========

    /** 经 BLE 升级固件：requestOta 送出整个文件并等设备的结果；其间另挂一个状态监听器记下连接状态。 */
    @ReactMethod
    fun startBleFota(filePath: String, otaAction: Int, promise: Promise) = withManager(promise) { manager ->
        val otaBleMaster = bleMaster
        // Held in a reference that BleFotaCallback receives; the listener itself is created just
        // after.
        val otaStateListener = AtomicReference<StateListener?>()
        val callback = BleFotaCallback(otaBleMaster, this, promise, otaStateListener)
        otaStateListener.set(StateListener { emitNativeBridgeLog("BLE", "native startBleFota state=$it") })
        // With no bleMaster stored, the update still runs, only without state logging.
        otaBleMaster?.addStateListener(otaStateListener.get())
        emitNativeBridgeLog("BLE", "native startBleFota file=$filePath action=$otaAction")
        // Offset 0 sends the whole file, and BLE_FOTA_SPEED is passed as the rate.
        manager.requestOta(otaAction.toByte(), 0, BLE_FOTA_SPEED, File(filePath), callback)
    }

    /** 经 Wi-Fi 升级固件：设备按它要的起点取走文件，resolve 设备最后的回复。 */
    @ReactMethod
    fun startWiFiFota(filePath: String, channel: Int, promise: Promise) {
        val file = File(filePath)
        wifiFileService().requestOta(Char(channel), 0, file.length().toInt(), file, RecPointModuleWiFiFotaCallback(promise))
    }

    companion object {
        /** 前置停止同传结束（成功、失败或等待超时）后只继续一次后续动作。 */
        fun continueOnce(continued: AtomicBoolean, sourceTag: String, module: RecPointModule, onDone: () -> Unit, reason: String) {
            // Called from both the stopSync reply and the timeout. The first caller flips
            // continued and posts onDone to the main thread; the second returns here.
            if (!continued.compareAndSet(false, true)) return
            Log.i(TAG, "[$sourceTag] 前置停止同步结束（$reason），继续")
            module.mainHandler.post(onDone)
        }

        /** 录音自动同传最多重启的次数。 */
        const val MAX_RECORDING_SYNC_RESTARTS = 3

        /** 前置停止同传最多等待多久就继续。 */
        const val STOP_SYNC_WAIT_MS = 5_000L

        /** 实时流 PCM（16 kHz、16 位单声道）、每次增量转 MP3 的原始字节数、单次文件解码时限。 */
        const val RTASR_SAMPLE_RATE = 16_000
        /**
         * 16384 raw bytes between incremental MP3 transcodes.
         */
        const val MP3_STEP_BYTES = 16 * 1024
        const val JL_DECODE_TIMEOUT_S = 30L

        private const val TAG = "RecPointModule"

        /** 看门狗连接、发现服务与配置的总时限。 */
        const val CONNECT_TIMEOUT_MS = 30_000L

        /** enableWiFiMode 命令段（getGeneralInfo + setWifiMode）的时限。 */
        const val ENABLE_WIFI_MODE_TIMEOUT_MS = 15_000L

        /** 加入设备热点的时限。 */
        const val CONNECT_WIFI_TIMEOUT_MS = 30_000L

        /** Wi-Fi 文件服务端口的设置（系统属性）与缺省端口。 */
        const val WS_PORT_SETTING = "recorder.ws.port"
        const val WS_PORT_DEFAULT = 8080

        /** Wi-Fi 同步开始后这么久仍无进度即停止并重试一次；重试前的等待。 */
        const val WIFI_SYNC_NO_PROGRESS_MS = 15_000L
        const val WIFI_SYNC_RETRY_DELAY_MS = 1_000L

        /** BLE 固件升级请求所带的速率（字节/秒，与发送节拍相同）。 */
        const val BLE_FOTA_SPEED = 102_400

        /**
         * Shares settled with rejectOnce, the cancel hook and the no-progress timer, so whichever
         * comes first decides and the rest only return.
         */
        fun resolveOnce(settled: AtomicBoolean, module: RecPointModule, item: FileChunk, promise: Promise, path: String) {
            if (!settled.compareAndSet(false, true)) return
            module.emitNativeBridgeLog("WIFI", "native wifiSyncFile success sessionId=${item.sessionId} path=$path")
            promise.resolve(path)
        }

        fun rejectOnce(
            settled: AtomicBoolean, module: RecPointModule, item: FileChunk, promise: Promise,
            code: String, message: String, t: Throwable?,
        ) {
            if (!settled.compareAndSet(false, true)) return
            module.emitNativeBridgeLog("ERROR", "native wifiSyncFile $code sessionId=${item.sessionId} message=$message")
            promise.reject(code, message, t)
        }

        /**
         * 一次 Wi-Fi 同步尝试。noProgressMs 后仍无进度：首次尝试停止传输，经 NoProgressRetryCallback 在
         * retryDelayMs 后重试；重试仍无进度则以 E_WIFI_SYNC_NO_PROGRESS 结束。重试换新代次，首次尝试迟到的回调
         * 随之作废；各次尝试共用 settled 与 promise，JS 只得到一个结果。
         */
        fun doWifiSyncFile(
            module: RecPointModule, noProgressMs: Long, manager: OtaFileService, effectiveToken: String, item: FileChunk,
            targetDir: File, isJLDevice: Boolean, syncGeneration: Int, settled: AtomicBoolean, retryDelayMs: Long,
            promise: Promise, isRetry: Boolean,
        ) {
            // Returns without starting if wifiStopSync or a newer wifiSyncFile replaced this
            // generation, for example while a retry was waiting.
            if (!module.isWifiSyncGenerationCurrent(item.sessionId, syncGeneration)) return
            // A retry takes a fresh generation so late callbacks of the first attempt are ignored.
            // The first attempt keeps the generation wifiSyncFile made.
            val generation = if (isRetry) module.nextWifiSyncGeneration(item.sessionId) else syncGeneration
            val hasProgress = AtomicBoolean(false)
            // With 15 s and a 1 s delay, a first attempt with no progress by 15 s stops the
            // transfer, and a retry follows after the delay. If the retry also shows no progress
            // within its own 15 s, the promise rejects with E_WIFI_SYNC_NO_PROGRESS.
            val noProgressRunnable = Runnable {
                if (hasProgress.get() || !module.isWifiSyncGenerationCurrent(item.sessionId, generation)) return@Runnable
                Log.w(TAG, "wifiSyncFile: 无进展 sessionId=${item.sessionId} gen=$generation retry=$isRetry")
                if (isRetry) {
                    // remove(key, value) drops only this attempt's generation and leaves any
                    // generation a newer sync has set.
                    module.wifiSyncGenerations.remove(item.sessionId, generation)
                    rejectOnce(settled, module, item, promise, "E_WIFI_SYNC_NO_PROGRESS", "Wi-Fi同步无进展", null)
                } else {
                    manager.stopSync(item, NoProgressRetryCallback(
                        module, item, generation, retryDelayMs, noProgressMs, manager, effectiveToken, targetDir,
                        isJLDevice, settled, promise,
                    ))
                }
            }
            module.mainHandler.postDelayed(noProgressRunnable, noProgressMs)
            // The callback receives hasProgress and the no-progress runnable along with the shared
            // settled flag and promise.
            manager.syncFile(effectiveToken, item, targetDir, !isJLDevice, WifiSyncFileCallback(
                module, item, generation, noProgressRunnable, settled, promise, hasProgress,
            ))
        }
    }
}
