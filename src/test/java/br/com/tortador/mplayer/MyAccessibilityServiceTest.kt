/*
 * Checks that the manifest declares MyAccessibilityService with the bind permission and config
 * XML. It then drives connect and interrupt and compares the logged messages.
 */
package br.com.tortador.mplayer

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyAccessibilityServiceTest {

    @Test
    fun `serviço declarado no manifesto registra conexão e interrupção`() {
        val intent = Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName)
        // single() fails the test if the package declares no accessibility service or more than
        // one.
        val info = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(MyAccessibilityService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        assertEquals(R.xml.accessibility_service_config, info.metaData.getInt(AccessibilityService.SERVICE_META_DATA))

        // O sistema conecta o serviço (onServiceConnected é protegido) e depois o interrompe
        val servico = Robolectric.setupService(MyAccessibilityService::class.java)
        // Looked up on AccessibilityService because getDeclaredMethod sees only methods declared
        // on that exact class. invoke still dispatches to the subclass override.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(servico)
        servico.onInterrupt()
        // The list must match exactly and in order, so any extra log under this tag fails the
        // test.
        assertEquals(
            listOf("Serviço de Acessibilidade Conectado!", "Serviço Interrompido"),
            ShadowLog.getLogsForTag("MPlayerService").map { it.msg }
        )
    }
}
