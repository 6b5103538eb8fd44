/*
 * Drives MainActivity under Robolectric through the Screen.kt helpers, clicking buttons by label
 * and reading the shown views as text. Each test launches a fresh activity, so no earlier answers
 * exist. Work that ends on another thread is awaited with waitFor, and each click idles the main
 * looper.
 */
package app.devicecheck

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The five features of the README, driven on the screen as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsDeviceInfo() {
        val screen = launch().waitFor("Fabricante:")
        // Expects Robolectric's default build fields and SDK 35.
        assertTrue(screen, "Fabricante: robolectric\nModelo: robolectric\nAndroid 15 (API 35)" in screen)
    }

    @Test
    fun measuresStorageWithLiveProgress() {
        val activity = launch()
        activity.click("Medir armazenamento")
        assertFalse(activity.button("Medir armazenamento").isEnabled)
        val screen = activity.waitFor("Velocidade de gravação:")
        // The bar line right below the speed text must read 100% once the speed is shown.
        assertTrue(screen, Regex("Velocidade de gravação: [0-9.,]+ MB/s\n100%").containsMatchIn(screen))
        assertTrue(activity.button("Medir armazenamento").isEnabled)
    }

    @Test
    fun scanAnswersEveryTestThenShowsTheReport() {
        val activity = launch()
        activity.click("Iniciar verificação")
        assertTrue(activity.screen().contains("1/5: A tela acende"))
        activity.shownViews().filterIsInstance<EditText>().single().setText("risco no canto")
        activity.click("Falhou")
        // Three OK answers cover tests 2 to 4; Pular on the fifth test ends the scan.
        repeat(3) { activity.click("OK") }
        activity.click("Pular")
        val screen = activity.screen()
        assertTrue(screen, "Falhou: A tela acende por inteiro, sem manchas, riscos ou pixels mortos?\n  risco no canto\nOK: O toque" in screen)
        assertTrue(screen, "Pulado: Os botões" in screen)
        // The default manufacturer is not Motorola, so the first report row is flagged.
        assertTrue(screen, "⚠ Fabricante: robolectric — não é Motorola\nO sistema diz" in screen)
        val rows = screen.substringAfter("liga/desliga funcionam?\n").lines()
            .filter { ": " in it }.map { it.removePrefix("⚠ ").substringBefore(":") }
        assertEquals(listOf("Fabricante", "Android", "Atualização de segurança", "Sistema", "Ciclos da bateria",
            "Ligado desde o último reinício", "Apps instalados pelo usuário", "Pré-instalados fora do padrão"), rows)
        // No answer buttons are left once the scan has finished.
        assertFalse(screen, "[OK]" in screen)
    }

    @Test
    fun stopEndsTheScanAndANewOneCanStart() {
        val activity = launch()
        activity.click("Iniciar verificação")
        activity.click("OK")
        // Parar on the second question skips it and stops the scan.
        activity.click("Parar")
        val screen = activity.screen()
        assertTrue(screen, "Verificação interrompida" in screen)
        assertTrue(screen, "Pulado: O toque" in screen)
        assertFalse(screen, "Relatório" in screen)
        activity.click("Iniciar verificação")
        assertTrue(activity.screen().contains("1/5: A tela acende"))
    }
}
