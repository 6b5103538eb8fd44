/*
 * Builds the one screen in code as a scrolling column and ties it to a ScanViewModel through
 * ValueHolder listeners, which shown routes onto the main thread. Device info loads in one
 * coroutine. The measure button starts another coroutine that streams live speed text and a
 * progress fraction. The scan moves through ScanState values: the start button sets ScanStep(0),
 * and each answer button hands on the status and note for the current step. The state listener
 * then rewrites the question, the answer row, the results list and, once finished, the report
 * rows.
 */
package app.devicecheck

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.devicecheck.info.DeviceInfo
import app.devicecheck.model.TestStatus
import app.devicecheck.report.ReportItem
import app.devicecheck.scan.ScanFinished
import app.devicecheck.scan.ScanStep
import app.devicecheck.scan.ScanStopped
import app.devicecheck.scan.ScanViewModel
import app.devicecheck.util.ProgressReporter
import app.devicecheck.util.ValueHolder
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's one screen: device info, the storage measurement, the scan and its report. */
class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var viewModel: ScanViewModel
    /**
     * Past-tense labels for the results list, so a skipped test reads Pulado although its button
     * says Pular.
     */
    private val statusNames = mapOf(TestStatus.PASSED to "OK", TestStatus.FAILED to "Falhou", TestStatus.SKIPPED to "Pulado")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new view model each time onCreate runs, so a recreated screen starts with no answers
        // and no state.
        viewModel = ScanViewModel(application)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(column) })

        val info = text("Carregando informações do aparelho…")
        scope.launch {
            // Whatever value arrives is cast to DeviceInfo before its fields are shown.
            loadStateCoroutine(this@MainActivity, ValueHolder().shown { value ->
                val device = value as DeviceInfo
                info.text = "Fabricante: ${device.manufacturer}\nModelo: ${device.model}\n" +
                    "Android ${device.release} (API ${device.sdkInt})\nAtualização de segurança: ${device.securityPatch}"
            })
        }

        val speed = text("")
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        // Turns the fraction into a bar position out of 100; for example, 0.457 becomes 45.
        val progress = ProgressReporter().apply { listener = { fraction -> runOnUiThread { bar.progress = (fraction * 100).toInt() } } }
        val liveText = ValueHolder().shown { speed.text = "Gravando: $it" }
        val measureButton = button("Medir armazenamento") {
            scope.launch { scanCoroutine(viewModel, File(cacheDir, "medicao.tmp"), 3000, liveText, progress) }
        }
        // Enabled for null or false, so the button works before any measurement has run.
        viewModel.measuring.shown { measureButton.isEnabled = it != true }
        // %.1f follows the default locale, so the separator may be a comma, as in 12,3 MB/s.
        viewModel.measurement.shown { speed.text = "Velocidade de gravação: %.1f MB/s".format(it) }

        val question = text("")
        val note = EditText(this).apply { hint = "Observação (opcional)" }
        val answers = LinearLayout(this)
        listOf("OK" to TestStatus.PASSED, "Falhou" to TestStatus.FAILED, "Pular" to TestStatus.SKIPPED)
            .forEach { (label, status) -> answers.addView(button(label) { answer(status, note) }) }
        // The stop flag is set before the current step is skipped, so the answer that follows
        // already sees it.
        answers.addView(button("Parar") { viewModel.stopRequested = true; answer(TestStatus.SKIPPED, note) })
        val results = text("")
        val report = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(info, measureButton, speed, bar, button("Iniciar verificação") { viewModel.updateScanState(ScanStep(0)) },
            question, note, answers, results, report).forEach(column::addView)
        // Holders do not replay a value when a listener is set, so the answer row must be hidden
        // here until the first state arrives.
        showAnswers(false, note, answers)

        viewModel.state.shown { state ->
            question.text = when (state) {
                is ScanStep -> "${state.index + 1}/${viewModel.tests.size}: ${viewModel.tests[state.index].question}"
                ScanStopped -> "Verificação interrompida. Toque em Iniciar verificação para recomeçar."
                else -> "Verificação concluída. Relatório de saúde:"
            }
            // The answer buttons and the note field appear only while a step is being asked.
            showAnswers(state is ScanStep, note, answers)
            // Clears the note on every state change so it does not carry over to the next
            // question.
            note.setText("")
            // Lists only answered tests, in test order, each as its status label and question with
            // any note indented below, such as "Falhou: A tela…" followed by "  risco no canto".
            results.text = viewModel.tests.filter { it in viewModel.statuses }.joinToString("\n") { id ->
                "${statusNames[viewModel.statuses[id]]}: ${id.question}" + (viewModel.notes[id]?.let { "\n  $it" } ?: "")
            }
            // Rows are rebuilt from scratch, so the report shows only while the state is
            // ScanFinished.
            report.removeAllViews()
            if (state == ScanFinished) {
                @Suppress("UNCHECKED_CAST")
                (viewModel.reportItems.value as List<ReportItem>).forEach { item ->
                    val row = item.row
                    report.addView(TextView(this).apply {
                        // Suspicious rows get a warning sign and dark red text; a non-empty note
                        // goes on its own line.
                        text = (if (row.suspicious) "⚠ " else "") + "${row.label}: ${row.value}" +
                            (if (item.note.isNotEmpty()) "\n${item.note}" else "")
                        if (row.suspicious) setTextColor(Color.rgb(0xB0, 0x20, 0x20))
                    })
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels the coroutines launched from this screen before its views go away.
        scope.cancel()
        super.onDestroy()
    }

    private fun answer(status: TestStatus, note: EditText) {
        // Clicks that come outside a ScanStep are ignored.
        val step = viewModel.state.value as? ScanStep ?: return
        // A blank note is passed as null, which the tests show clears an earlier note for that
        // test.
        HealthReportLambda(viewModel, 1, viewModel.tests[step.index]).invoke(status, note.text.toString().ifBlank { null })
    }

    private fun showAnswers(shown: Boolean, vararg views: View) =
        views.forEach { it.visibility = if (shown) View.VISIBLE else View.GONE }

    /** Shows each value of this holder on the main thread, whichever thread sets it. */
    private fun ValueHolder.shown(show: (Any?) -> Unit) = apply { listener = { value -> runOnUiThread { show(value) } } }

    private fun text(initial: String) = TextView(this).apply { text = initial }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }
}
