/*
 * Registers a new BillingServiceStandIn with Robolectric's shadows so that an explicit bind for
 * the billing action resolves and binds to it. install() returns the service so tests can seed
 * purchases and prices; call it before the code under test binds.
 */
package com.sollenia.quotes.billing

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import com.android.vending.BillingServiceStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * The Play Store as the device would offer it: the billing stand-in found and bound for
 * com.android.vending.billing.InAppBillingService.BIND through Robolectric's shadows.
 */
object PlayStore {
    fun install(): BillingServiceStandIn {
        val app = RuntimeEnvironment.getApplication()
        val service = BillingServiceStandIn()
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        // Makes the package manager resolve the billing action to this component, which is what
        // the client finds.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        // Binding that intent with the component set now hands over this service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(intent).setComponent(component), component, service)
        // the connection arrives on the binding thread, which the requests block until it does
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        return service
    }

    /** Billing requests refuse the main thread: runs [block] on another one and waits. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()
}
