/*
 * Hosts the Compose screen and runs the VPN consent prompt for the view model. onCreate hands the
 * model a launch callback, and the system's answer comes back as a call to the granted or denied
 * handler.
 */
package com.torrolio.vpn

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.torrolio.vpn.ui.MainScreen
import com.torrolio.vpn.ui.MainViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    /**
     * Created as a property initialiser, so it is registered before the activity starts. Any
     * result other than RESULT_OK, a dismissed dialog included, counts as denied.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) viewModel.onVpnConsentGranted() else viewModel.onVpnConsentDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound again on every onCreate, so after the activity is recreated the model launches
        // through the new instance.
        viewModel.bindConsentLauncher { vpnConsent.launch(it) }
        setContent { MainScreen(viewModel) }
    }
}
