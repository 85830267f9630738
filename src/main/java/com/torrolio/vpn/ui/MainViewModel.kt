/*
 * Holds the main screen's state in one StateFlow and drives VPN connection, panel sync, ping
 * measurement and heartbeats from it. Construction launches boot, which syncs with the panel or
 * falls back to stored profiles, picks the selected server, reconciles the VPN status, then starts
 * four repeating loops: status polling every 4 s, pings every 20 s, and heartbeats and panel
 * polling every 20 s after an initial wait. The username, password and psk fields in state are the
 * edited form values; readCurrentProfile overlays them onto the selected profile whenever a
 * profile is saved, connected or reported. connect and onVpnConsentGranted share pendingProfile
 * and pendingVpnKind across the system consent round trip, which needs bindConsentLauncher to have
 * been called first.
 */
package com.torrolio.vpn.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torrolio.vpn.TorrolioVpnApp
import com.torrolio.vpn.data.PanelNotification
import com.torrolio.vpn.data.PingHelper
import com.torrolio.vpn.data.ServerProfile
import com.torrolio.vpn.data.SyncResult
import com.torrolio.vpn.data.VpnUiStatus
import com.torrolio.vpn.vpn.HotspotVpnShare
import com.torrolio.vpn.vpn.PanelHeartbeatService
import com.torrolio.vpn.vpn.VpnConnector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException unless the application is TorrolioVpnApp.
     */
    internal val repo = (app as TorrolioVpnApp).repository

    /**
     * Every writer goes through update, which applies its lambda to the latest value, so the
     * concurrent loops do not wipe out each other's fields.
     */
    internal val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /**
     * Last status the panel accepted through report; the heartbeat loop sends "disconnected" only
     * while this is "connected", so a failed disconnect report is retried each cycle until one
     * succeeds.
     */
    private var lastReported: String = ""
    /**
     * Set by connect before asking for consent and preferred by onVpnConsentGranted over
     * re-reading the form; only a denial clears it.
     */
    private var pendingProfile: ServerProfile? = null
    private var pingJob: Job? = null
    private var heartbeatJob: Job? = null
    private var panelJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Callback that shows the system VPN consent screen; while it is null, consent intents are
     * dropped and the state stays busy and CONNECTING until grant or denial is reported.
     */
    private var consentLauncher: ((Intent) -> Unit)? = null
    // Consecutive polls that saw the VPN down while the UI still shows it connected
    private var vpnDownStreak = 0
    /**
     * Tells startAfterConsent which path to resume; reset to OPENVPN on denial.
     */
    private var pendingVpnKind: VpnConnector.PendingKind = VpnConnector.PendingKind.OPENVPN

    fun bindConsentLauncher(launcher: (Intent) -> Unit) {
        consentLauncher = launcher
    }

    /**
     * startAfterConsent may ask for consent again, in which case the launcher is reused and the
     * busy CONNECTING state is kept; otherwise the result is handled exactly as in connect. If
     * neither pendingProfile nor the form yields a profile, null is passed on.
     */
    fun onVpnConsentGranted() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    vpnStatus = VpnUiStatus.CONNECTING,
                    isBusy = true,
                    message = "در حال اتصال VPN…",
                )
            }
            val profile = pendingProfile ?: readCurrentProfile()
            val result = VpnConnector.startAfterConsent(getApplication(), profile, pendingVpnKind)
            result.consentIntent?.let {
                // Keeps the previous kind when the result names none.
                pendingVpnKind = result.pendingKind ?: pendingVpnKind
                consentLauncher?.invoke(it)
                return@launch
            }
            handleConnectResult(result, profile)
        }
    }

    fun onVpnConsentDenied() {
        pendingProfile = null
        pendingVpnKind = VpnConnector.PendingKind.OPENVPN
        _state.update {
            it.copy(
                vpnStatus = VpnUiStatus.DISCONNECTED,
                isBusy = false,
                message = "مجوز VPN رد شد — برای اتصال باید اجازه دهید.",
            )
        }
    }

    /**
     * Any exception thrown during boot is turned into an on-screen message instead of ending the
     * app.
     */
    init {
        viewModelScope.launch {
            try {
                boot()
            } catch (e: Throwable) {
                _state.update {
                    it.copy(message = "خطای اجرا: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Stops the four loops; one-shot launches end when viewModelScope is cancelled on clear.
     */
    override fun onCleared() {
        pollJob?.cancel()
        pingJob?.cancel()
        heartbeatJob?.cancel()
        panelJob?.cancel()
        super.onCleared()
    }

    private suspend fun boot() {
        _state.update { it.copy(message = "در حال اتصال به پنل…") }
        var profiles = emptyList<ServerProfile>()
        var panelOk = false

        // Forced sync at start-up; on success the synced state is applied before the fallback
        // branch is considered.
        runCatching { repo.syncFromPanel(force = true) }
            .onSuccess { result ->
                profiles = result.profiles
                applySyncResult(result)
                panelOk = true
            }
            .onFailure { e ->
                panelOk = false
                // Falls back to locally stored profiles; a failure here leaves the list empty.
                profiles = runCatching { repo.loadProfiles() }.getOrDefault(emptyList())
                _state.update {
                    it.copy(message = panelError(e), panelConnected = false)
                }
            }

        // With no profiles and a working panel, the sync message set by applySyncResult stays on
        // screen.
        if (profiles.isEmpty()) {
            if (!panelOk) {
                _state.update {
                    it.copy(
                        message = "اتصال به پنل ناموفق — VPNهای دیگر را خاموش کنید و ↻ بزنید.",
                    )
                }
            }
        } else {
            val index = resolveSelectedIndex(profiles)
            val selected = profiles.getOrNull(index)
            // Counts profiles whose OpenVPN config is ready, for the status line.
            val ovpn = profiles.count { it.openvpn.isReady }
            _state.update {
                it.copy(
                    profiles = profiles,
                    selectedIndex = index,
                    username = selected?.username.orEmpty(),
                    password = selected?.password.orEmpty(),
                    psk = selected?.psk.orEmpty(),
                    rememberPassword = selected?.rememberPassword ?: true,
                    hotspotOverVpn = HotspotVpnShare.isEnabled(getApplication()),
                    panelConnected = panelOk,
                    message = if (panelOk) "${profiles.size} سرور OpenVPN از پنل ($ovpn آماده)" else it.message,
                )
            }
            // Measures pings for the new list at once rather than waiting for the ping loop.
            refreshPings(force = true)
        }

        // The tunnel may already be up from an earlier session, so status is read before the loops
        // start, and the heartbeat service and hotspot sharing are restarted if so.
        refreshVpnStatus()
        _state.update { it.copy(hotspotOverVpn = HotspotVpnShare.isEnabled(getApplication())) }
        if (VpnConnector.isConnected(getApplication())) {
            PanelHeartbeatService.start(getApplication())
            viewModelScope.launch {
                HotspotVpnShare.applyIfNeeded(getApplication())
            }
        }
        // Loops start only after the initial state is set, so their first runs see the loaded
        // profiles.
        startPolling()
        startPingLoop()
        startHeartbeat()
        startPanelPolling()
    }

    fun selectServer(index: Int) {
        // An out-of-range index is ignored.
        val profile = _state.value.profiles.getOrNull(index) ?: return
        // Replaces the form with the chosen profile's stored values, discarding unsaved edits.
        _state.update {
            it.copy(
                selectedIndex = index,
                username = profile.username,
                password = profile.password,
                psk = profile.psk,
                rememberPassword = profile.rememberPassword,
                message = serverHint(profile),
            )
        }
        viewModelScope.launch {
            // Saving the selection runs in the background and its failures are ignored.
            runCatching { repo.saveSelected(profile) }
        }
        refreshVpnStatus()
    }

    /**
     * These setters change only the form; nothing is stored until persistCurrent runs from
     * saveProfile or connect.
     */
    fun updateUsername(v: String) = _state.update { it.copy(username = v) }
    fun updatePassword(v: String) = _state.update { it.copy(password = v) }
    fun updatePsk(v: String) = _state.update { it.copy(psk = v) }
    fun updateRemember(v: Boolean) = _state.update { it.copy(rememberPassword = v) }

    fun updateHotspotOverVpn(v: Boolean) {
        // The setting is stored first; applying or clearing sharing only happens while connected,
        // otherwise boot or handleConnectResult applies it on the next connection.
        HotspotVpnShare.setEnabled(getApplication(), v)
        _state.update { it.copy(hotspotOverVpn = v) }
        viewModelScope.launch {
            if (!VpnConnector.isConnected(getApplication())) return@launch
            if (v) HotspotVpnShare.applyIfNeeded(getApplication()) else HotspotVpnShare.clear()
        }
    }

    fun toggleServerList(show: Boolean) = _state.update { it.copy(showServerList = show) }

    fun sync(force: Boolean = false) {
        viewModelScope.launch {
            // isBusy pauses the 4 s status poll during the sync.
            _state.update { it.copy(message = "در حال همگام‌سازی…", isBusy = true) }
            runCatching { repo.syncFromPanel(force = force) }
                .onSuccess {
                    applySyncResult(it)
                    refreshPings(force = true)
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            message = panelError(e),
                            panelConnected = false,
                        )
                    }
                }
            // Cleared after both outcomes.
            _state.update { it.copy(isBusy = false) }
            refreshVpnStatus()
        }
    }

    /**
     * The selection is resolved against the new list. A blank username or psk from the sync keeps
     * the form value, and the password is never taken from it. Example: message "Synced" with 2
     * ready profiles becomes "Synced (OpenVPN 2)"; a skipped result shows its message unchanged.
     */
    private suspend fun applySyncResult(result: SyncResult) {
        val selected = resolveSelectedIndex(result.profiles)
        val profiles = result.profiles
        val selectedProfile = profiles.getOrNull(selected)
        val ovpn = profiles.count { it.openvpn.isReady }

        _state.update {
            it.copy(
                profiles = profiles,
                selectedIndex = if (profiles.isEmpty()) 0 else selected,
                panelConnected = result.panelOk,
                username = selectedProfile?.username?.takeIf { u -> u.isNotBlank() } ?: it.username,
                psk = selectedProfile?.psk?.takeIf { p -> p.isNotBlank() } ?: it.psk,
                message = if (result.skipped) result.message else result.message + " (OpenVPN $ovpn)",
            )
        }
        maybeShowNotification(result.notification)
    }

    /**
     * Precedence is saved panel id, then saved name, then 0. Example: saved id 7 absent and saved
     * name "B" at index 2 gives 2; if neither matches, indexOfFirst returns -1 and is raised to 0.
     * Repository errors count as no saved value.
     */
    private suspend fun resolveSelectedIndex(profiles: List<ServerProfile>): Int {
        if (profiles.isEmpty()) return 0
        val savedId = runCatching { repo.selectedPanelId() }.getOrNull()
        if (savedId != null) {
            val byId = profiles.indexOfFirst { it.panelId == savedId }
            if (byId >= 0) return byId
        }
        val savedName = runCatching { repo.selectedName() }.getOrDefault("")
        return profiles.indexOfFirst { it.name == savedName }.coerceAtLeast(0)
    }

    /**
     * Whether the profile is vpnReady picks between a line showing the formatted ping and a line
     * saying the panel has no OpenVPN profile.
     */
    internal fun serverHint(profile: ServerProfile): String {
        val ping = PingHelper.formatPing(profile.pingMs)
        return if (profile.vpnReady) {
            "«${profile.name}» — OpenVPN $ping"
        } else {
            "«${profile.name}» — پروفایل OpenVPN در پنل نیست"
        }
    }

    /**
     * The first matching branch wins, so text containing both "Failed to connect" and "timeout" is
     * shown as it is. Example: "SocketTimeoutException: timeout" gives the timed-out message;
     * other non-blank text is shown raw, and a null or blank message gives the generic failure.
     */
    private fun panelError(e: Throwable): String {
        val msg = e.message.orEmpty()
        return when {
            msg.contains("Failed to connect", ignoreCase = true) ||
                msg.contains("به پنل وصل نشد", ignoreCase = true) ->
                msg.ifBlank { "به پنل وصل نشد — VPNهای دیگر را خاموش کنید و ↻ بزنید." }
            msg.contains("Unable to resolve host", ignoreCase = true) ->
                "پنل در دسترس نیست — اینترنت را بررسی کنید."
            msg.contains("timeout", ignoreCase = true) ->
                "اتصال به پنل زمان‌بر شد — دوباره تلاش کنید."
            msg.contains("unauthorized", ignoreCase = true) ->
                "کلید API پنل نامعتبر است."
            msg.isNotBlank() -> msg
            else -> "همگام‌سازی با پنل ناموفق بود."
        }
    }

    fun saveProfile() {
        viewModelScope.launch {
            try {
                // Repository exceptions propagate here and are shown as the message.
                persistCurrent()
                _state.update { it.copy(message = "پروفایل ذخیره شد.") }
            } catch (e: Throwable) {
                _state.update { it.copy(message = e.message ?: "ذخیره ناموفق") }
            }
        }
    }

    fun connect() {
        viewModelScope.launch {
            // Checks run in order: a selected server, a vpnReady config, then non-blank username
            // and password.
            val profile = readCurrentProfile()
            if (profile == null) {
                _state.update { it.copy(message = "ابتدا یک سرور انتخاب کنید.") }
                return@launch
            }
            if (!profile.vpnReady) {
                _state.update {
                    it.copy(
                        message = "هنوز سروری از پنل نیامده.\nدر پنل ادمین نام + فایل .ovpn اضافه کنید و ↻ بزنید.",
                    )
                }
                return@launch
            }
            if (profile.username.isBlank() || profile.password.isBlank()) {
                _state.update { it.copy(message = "نام کاربری و رمز عبور را وارد کنید.") }
                return@launch
            }
            // A persistence failure is ignored so the connection still proceeds.
            runCatching { persistCurrent() }

            pendingProfile = profile

            _state.update {
                it.copy(
                    vpnStatus = VpnUiStatus.CONNECTING,
                    isBusy = true,
                    message = "در حال اتصال OpenVPN…",
                    liveTunnelPingMs = null,
                )
            }

            // An existing tunnel is torn down first, with a short pause before the new connect.
            if (VpnConnector.isConnected(getApplication())) {
                VpnConnector.disconnect(getApplication())
                delay(400)
            }

            val result = VpnConnector.connect(getApplication(), profile)
            // On the consent path isBusy stays true and status CONNECTING until
            // onVpnConsentGranted or onVpnConsentDenied runs.
            result.consentIntent?.let {
                pendingVpnKind = result.pendingKind ?: VpnConnector.PendingKind.OPENVPN
                _state.update { current ->
                    current.copy(message = "مجوز VPN را تأیید کنید…")
                }
                consentLauncher?.invoke(it)
                return@launch
            }

            handleConnectResult(result, profile)
        }
    }

    /**
     * On success it waits briefly, resets the down streak so earlier misses do not count,
     * refreshes status, starts the heartbeat service and reports "connected" at once rather than
     * waiting for the loop. The hotspot result is appended to the message only when sharing is
     * enabled. isBusy is cleared last in both branches.
     */
    private suspend fun handleConnectResult(result: VpnConnector.ConnectResult, profile: ServerProfile?) {
        if (result.ok) {
            delay(400)
            vpnDownStreak = 0
            refreshVpnStatus()
            PanelHeartbeatService.start(getApplication())
            report("connected", profile)
            val shareResult = HotspotVpnShare.applyIfNeeded(getApplication())
            val msg = if (HotspotVpnShare.isEnabled(getApplication())) {
                "${result.message}\n${shareResult.message}"
            } else {
                result.message
            }
            _state.update {
                it.copy(
                    vpnStatus = VpnUiStatus.CONNECTED,
                    message = msg,
                )
            }
        } else {
            _state.update {
                it.copy(
                    vpnStatus = VpnUiStatus.DISCONNECTED,
                    message = result.message,
                    liveTunnelPingMs = null,
                )
            }
        }
        _state.update { it.copy(isBusy = false) }
    }

    fun disconnect() {
        viewModelScope.launch {
            // Captured before tearing down so the disconnect report names the profile that was in
            // use.
            val profile = currentProfile()
            _state.update { it.copy(isBusy = true, message = "در حال قطع اتصال…") }
            val result = VpnConnector.disconnect(getApplication())
            HotspotVpnShare.clear()
            PanelHeartbeatService.stop(getApplication())
            vpnDownStreak = 0
            // Set directly rather than through refreshVpnStatus, so no down streak is needed.
            updateVpnStatus(VpnUiStatus.DISCONNECTED)
            report("disconnected", profile)
            _state.update {
                it.copy(
                    isBusy = false,
                    message = if (result.ok) "اتصال قطع شد." else result.message,
                    liveTunnelPingMs = null,
                )
            }
        }
    }

    /**
     * The notification is removed from state even if recording its hash fails.
     */
    fun dismissNotification() {
        val note = _state.value.notification ?: return
        viewModelScope.launch {
            runCatching { repo.markNotifySeen(note.hash) }
            _state.update { it.copy(notification = null) }
        }
    }

    private fun maybeShowNotification(note: PanelNotification) {
        // A hidden or blank notification leaves any notification already shown in place.
        if (note.show && note.text.isNotBlank()) {
            _state.update { it.copy(notification = note) }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        // Skipped while busy so connect, disconnect and sync writes are not overridden
        // mid-operation. With the three-miss rule, a dropped tunnel shows as disconnected after
        // about 12 s of polls.
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(4_000)
                if (!_state.value.isBusy) {
                    refreshVpnStatus()
                }
            }
        }
    }

    private fun startPingLoop() {
        pingJob?.cancel()
        // The first refresh runs immediately, then every 20 s.
        pingJob = viewModelScope.launch {
            while (isActive) {
                refreshPings(force = false)
                delay(20_000)
            }
        }
    }

    private fun refreshPings(force: Boolean) {
        viewModelScope.launch {
            // The profile list is captured at the start, measured on the IO dispatcher, and merged
            // back by name into the list current at the end, so profiles changed meanwhile keep
            // their other fields. A blank host gives a null ping; 443 is passed to parsePort as
            // the fallback port.
            val profiles = _state.value.profiles
            val pings = withContext(Dispatchers.IO) {
                profiles.associate { p ->
                    val host = p.openvpn.remoteHost()
                    val port = PingHelper.parsePort(p.openvpn.remote, 443)
                    p.name to if (host.isBlank()) null else measureHostPing(host, port)
                }
            }
            _state.update { st ->
                st.copy(
                    profiles = st.profiles.map { p ->
                        if (p.name in pings) p.copy(pingMs = pings[p.name]) else p
                    },
                )
            }
        }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            // The first heartbeat waits 20 s, by which time boot has already reported status for
            // an existing tunnel.
            delay(20_000)
            while (isActive) {
                val profile = currentProfile()
                val vpnOn = runCatching { VpnConnector.isConnected(getApplication()) }
                    .getOrDefault(false)
                // A live tunnel forces CONNECTED status and reports "connected" every cycle.
                if (vpnOn) {
                    if (_state.value.vpnStatus != VpnUiStatus.CONNECTED) {
                        vpnDownStreak = 0
                        updateVpnStatus(VpnUiStatus.CONNECTED)
                    }
                    report("connected", profile)
                } else if (lastReported == "connected") {
                    report("disconnected", profile)
                }
                delay(20_000)
            }
        }
    }

    private fun startPanelPolling() {
        panelJob?.cancel()
        // A non-forced sync may come back skipped, in which case only its notification is applied;
        // any successful call marks the panel reachable, and a failure marks it unreachable.
        panelJob = viewModelScope.launch {
            while (isActive) {
                delay(20_000)
                runCatching { repo.syncFromPanel(force = false) }
                    .onSuccess { result ->
                        if (!result.skipped) {
                            applySyncResult(result)
                        } else {
                            maybeShowNotification(result.notification)
                        }
                        _state.update { it.copy(panelConnected = true) }
                    }
                    .onFailure { _state.update { it.copy(panelConnected = false) } }
            }
        }
    }

    private fun refreshVpnStatus() {
        // Errors from isConnected count as down. Example: UI shows CONNECTED and polls see the
        // tunnel down three times; the streak goes 1, 2, 3, then status becomes DISCONNECTED and
        // the streak resets. When the UI is not CONNECTED, one down reading sets DISCONNECTED at
        // once.
        val connected = runCatching { VpnConnector.isConnected(getApplication()) }
            .getOrDefault(false)
        if (connected) {
            vpnDownStreak = 0
            updateVpnStatus(VpnUiStatus.CONNECTED)
        } else {
            val shouldBeUp = _state.value.vpnStatus == VpnUiStatus.CONNECTED
            if (shouldBeUp) {
                vpnDownStreak++
                if (vpnDownStreak >= 3) {
                    vpnDownStreak = 0
                    updateVpnStatus(VpnUiStatus.DISCONNECTED)
                }
            } else {
                updateVpnStatus(VpnUiStatus.DISCONNECTED)
            }
        }
        // While connected, pings the selected profile's host in the background and stores it as
        // the live tunnel ping.
        if (connected) {
            val profile = currentProfile()
            val host = profile?.openvpn?.remoteHost().orEmpty()
            val port = profile?.let {
                PingHelper.parsePort(it.openvpn.remote, 443)
            } ?: 443
            if (host.isNotBlank()) {
                viewModelScope.launch {
                    val ms = withContext(Dispatchers.IO) {
                        measureHostPing(host, port)
                    }
                    _state.update { it.copy(liveTunnelPingMs = ms) }
                }
            }
        }
    }

    private fun updateVpnStatus(status: VpnUiStatus) {
        _state.update { it.copy(vpnStatus = status) }
    }

    /**
     * lastReported changes only when the panel accepts the report. A failed "connected" report
     * shows a warning; a failed "disconnected" one is silent.
     */
    internal suspend fun report(status: String, profile: ServerProfile?) {
        val ok = runCatching { repo.sendHeartbeat(status, profile) }.getOrDefault(false)
        if (ok) {
            lastReported = status
            if (status == "connected") {
                _state.update { it.copy(panelConnected = true) }
            }
        } else if (status == "connected") {
            _state.update {
                it.copy(message = "VPN وصل است اما پنل heartbeat نرسید — اینترنت Wi‑Fi را چک کنید.")
            }
        }
    }

    /**
     * Replaces the selected entry with the form values, saves the whole list and the selection,
     * then updates state. With no valid selection it returns without saving; repository exceptions
     * propagate to the caller.
     */
    private suspend fun persistCurrent() {
        val st = _state.value
        val current = readCurrentProfile() ?: return
        val list = st.profiles.toMutableList()
        if (st.selectedIndex in list.indices) {
            list[st.selectedIndex] = current
        }
        repo.saveProfiles(list)
        repo.saveSelected(current)
        _state.update { it.copy(profiles = list) }
    }

    /**
     * Returns null when there is no profile at selectedIndex. Username and psk are trimmed but the
     * password is kept as typed.
     */
    private fun readCurrentProfile(): ServerProfile? {
        val st = _state.value
        val base = st.profiles.getOrNull(st.selectedIndex) ?: return null
        return base.copy(
            username = st.username.trim(),
            password = st.password,
            psk = st.psk.trim(),
            rememberPassword = st.rememberPassword,
        )
    }

    internal fun currentProfile(): ServerProfile? = readCurrentProfile()

}
