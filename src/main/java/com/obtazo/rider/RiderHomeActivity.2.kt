package com.obtazo.rider

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class RiderHomeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments below are positional, so their order must match the parameters of
        // SharedRiderAppScreen. Swapping two callbacks of the same type would still compile and
        // bind the wrong action. Only the light scheme is used, with white content on the
        // RiderGreen primary.
        setContent { MaterialTheme(colorScheme = lightColorScheme(primary = RiderGreen, onPrimary = Color.White, surface = Color.White)) {
            // Every screen callback is bound to a method of this activity.
            SharedRiderAppScreen(
                uiState,
                ::submitLoginPin,
                ::requestLoginCode,
                ::registerRider,
                ::placeOrder,
                { uiState.loginStage = LoginStage.ACCOUNTS },
                ::searchWithPlaces,
                ::logout,
                ::refreshActiveOrders,
                { scope, org ->
                    loginStageLoading = true
                    // The loading flag is raised first, so it is already set when selectLoginOrg
                    // starts.
                    selectLoginOrg(scope, org)
                },
                ::fetchRiderHistory,
                ::onSelectPlace,
                ::requestOrgRegistration,
                ::updateOrderStatus,
                ::sendOrderMessage,
                ::createProject,
                ::updateProject,
                ::deleteProject,
                ::inviteMember,
                ::updateMemberRole,
                ::removeMember,
                ::loadMembers,
                ::saveRiderProfileMeta,
                ::confirmDelivery,
                ::setLiveUpdates,
                ::rateOrder,
                ::reportIssue,
                ::openOrder,
                { tab ->
                    uiState.userTab = tab
                },
                ::dismissDeliverySuccess,
                ::onPushPermissionResult,
                ::signOut,
            )
        } }
    }
}
