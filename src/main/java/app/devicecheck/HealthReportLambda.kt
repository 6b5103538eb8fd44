/*
 * Acts as a two-argument callback whose behaviour is chosen by branchId. Branch 0 passes a text
 * value to a ValueHolder and a float to a ProgressReporter. Any other branch stores one test's
 * status and note in the ScanViewModel, then picks the next scan state. That state is stopped if a
 * stop was requested, finished after the last entry of viewModel.tests, or otherwise a step to the
 * next index. When the scan finishes, it first builds report rows from device properties, battery,
 * uptime and installed packages, and publishes them to reportItems before updating the scan state.
 */
package app.devicecheck

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import app.devicecheck.model.CheckRow
import app.devicecheck.model.TestId
import app.devicecheck.model.TestStatus
import app.devicecheck.report.ALLOWED_SYSTEM_PACKAGES
import app.devicecheck.report.ANDROID_BY_API
import app.devicecheck.report.ReportItem
import app.devicecheck.scan.ScanFinished
import app.devicecheck.scan.ScanStep
import app.devicecheck.scan.ScanStopped
import app.devicecheck.scan.ScanViewModel
import app.devicecheck.util.BatteryInfo
import app.devicecheck.util.ProgressReporter
import app.devicecheck.util.ValueHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The constructor values are cast differently in each branch. Branch 0 needs target to be a
 * ValueHolder and secondary a ProgressReporter. Every other branchId needs a ScanViewModel and a
 * TestId. A mismatched pairing throws ClassCastException when invoke runs.
 */
class HealthReportLambda(private val target: Any, private val branchId: Int, private val secondary: Any) : (Any?, Any?) -> Any? {
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when (branchId) {
            0 -> {
                // The text may be null, but arg2 is cast to a non-null Float, so a null progress
                // value throws.
                val value = arg1 as String?
                val progress = arg2 as Float
                (target as ValueHolder).setValue(value)
                (secondary as ProgressReporter).report(progress)
                return Unit
            }
            else -> {
                val result = arg1 as TestStatus
                val note = arg2 as String?
                val viewModel = target as ScanViewModel
                val id = secondary as TestId
                // A later result for the same id overwrites the earlier one. A null note removes
                // the old note so it does not carry over.
                viewModel.statuses.put(id, result)
                if (note != null) {
                    viewModel.notes.put(id, note)
                } else {
                    viewModel.notes.remove(id)
                }
                val pendingList = viewModel.tests
                // indexOf gives the first match, or -1 if id is absent. On a non-empty list, -1
                // leads to ScanStep(0). On an empty list, lastIndex is also -1, so an absent id
                // finishes the scan.
                val currentIndex = pendingList.indexOf(id)
                // A stop request is checked first and wins even when the last test has just
                // reported, so no report is built. The flag is cleared here, so one request turns
                // exactly one result into ScanStopped.
                val scanResult = if (viewModel.stopRequested) {
                    viewModel.stopRequested = false
                    ScanStopped
                } else if (currentIndex == pendingList.lastIndex) {
                    val context: Context = viewModel.getApplication<Application>()
                    val detected = viewModel.detected
                    // Rows are added in a fixed order: manufacturer, Android version, security
                    // patch, system state, battery cycles, uptime, user apps, then extra system
                    // apps. The 10 is only an initial capacity.
                    val items = buildList<ReportItem>(10) {

                        // The manufacturer is compared case-insensitively with one fixed name. Any
                        // other value marks the row suspicious and adds a warning note; a match
                        // leaves the note empty.
                        add(ReportItem(
                            CheckRow(
                                label = "Fabricante",
                                value = if (detected.manufacturer.equals("motorola", ignoreCase = true)) {
                                    "Motorola ✓"
                                } else {
                                    "${detected.manufacturer} — não é Motorola"
                                },
                                suspicious = !detected.manufacturer.equals("motorola", ignoreCase = true)
                            ),
                            note = if (detected.manufacturer.equals("motorola", ignoreCase = true)) "" else
                                "O sistema diz que este aparelho não é Motorola. Se foi vendido como Motorola, desconfie."
                        ))

                        // Versão do Android: checa consistência entre a versão "maior"
                        // e o API level real.
                        val majorVersion = detected.release.substringBefore('.').toIntOrNull()
                        // The major version is the text before the first dot, so release "13.0.1"
                        // gives 13. A non-numeric release, or a major version missing from
                        // ANDROID_BY_API, gives null.
                        val expected = majorVersion?.let { v -> ANDROID_BY_API[v] }
                        // A mismatch needs a known expected set that does not contain sdkInt. When
                        // no expectation is found, the version counts as consistent.
                        val versionMismatch = expected != null && detected.sdkInt !in expected

                        add(ReportItem(
                            CheckRow(
                                label = "Android",
                                value = if (versionMismatch) {
                                    "diz ${detected.release}, mas é API ${detected.sdkInt}"
                                } else {
                                    "${detected.release} (API ${detected.sdkInt}) ✓"
                                },
                                suspicious = versionMismatch
                            ),
                            note = if (versionMismatch) {
                                "A versão mostrada não bate com a versão real do sistema: sinal de Android maquiado."
                            } else ""
                        ))

                        // A patch string that fails to parse yields null. The row then shows the
                        // raw string and is not marked suspicious.
                        val patchDate = runCatching {
                            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(detected.securityPatch)
                        }.getOrNull()
                        val ageMonths = patchDate?.let {
                            // Months are counted as whole 30-day blocks. A patch 390 days old
                            // gives 13 months and is flagged, since the limit is over 12. A patch
                            // 365 days old gives 12 and is not flagged.
                            TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - it.time) / 30
                        }
                        val patchOld = ageMonths != null && ageMonths > 12
                        add(ReportItem(
                            CheckRow(
                                label = "Atualização de segurança",
                                value = patchDate?.let {
                                    "${SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("pt-BR")).format(it)} ($ageMonths meses)"
                                } ?: detected.securityPatch,
                                suspicious = patchOld
                            ),
                            note = if (patchOld) {
                                "Atualização com mais de 1 ano. Procure por atualizações em Configurações › Sistema."
                            } else ""
                        ))

                        // The verified-boot state is read through reflection. Any failure gives an
                        // empty string, which later counts as not reported rather than as
                        // suspicious.
                        val bootState = runCatching {
                            val c = Class.forName("android.os.SystemProperties")
                            c.getMethod("get", String::class.java).invoke(null, "ro.boot.verifiedbootstate") as String
                        }.getOrDefault("")

                        // Each kind of evidence adds one label: a su binary at any listed path,
                        // "test-keys" in Build.TAGS, or either root-manager directory. For
                        // example, su plus test-keys is shown as "su, test-keys".
                        val roots = buildList<String>(10) {
                            if (listOf("/system/bin/su", "/system/xbin/su", "/sbin/su",
                                    "/vendor/bin/su", "/su/bin/su").any { File(it).exists() }) {
                                add("su")
                            }
                            val tags = Build.TAGS
                            if (tags != null && "test-keys" in tags) add("test-keys")
                            if (File("/data/adb/magisk").exists() || File("/sbin/.magisk").exists()) {
                                add("Magisk")
                            }
                        }
                        // Only a non-blank state other than "green" counts as an unlocked
                        // bootloader. A blank state alone does not flag the row.
                        val bootloaderUnlocked = bootState.isNotBlank() && bootState != "green"
                        val systemModified = bootloaderUnlocked || roots.isNotEmpty()
                        add(ReportItem(
                            CheckRow(
                                label = "Sistema",
                                value = when {
                                    // Root evidence takes precedence in the displayed value even
                                    // when the bootloader is also unlocked. "não informado"
                                    // appears only when there are no root labels and the state is
                                    // blank.
                                    roots.isNotEmpty() -> "root detectado (${roots.joinToString()})"
                                    bootloaderUnlocked -> "bootloader desbloqueado ($bootState)"
                                    bootState == "green" -> "original ✓"
                                    else -> "não informado"
                                },
                                suspicious = systemModified
                            ),
                            note = if (systemModified) {
                                "O sistema foi modificado. Aparelho novo vem travado e sem root; pode afetar garantia e bancos."
                            } else ""
                        ))

                        // If the cycle count is not available, it is null and the row is not
                        // flagged. The limit is strict: 21 cycles is flagged, 20 is not.
                        val cycles = BatteryInfo.get(context).cycles
                        val manyCycles = cycles != null && cycles > 20
                        add(ReportItem(
                            CheckRow(
                                label = "Ciclos da bateria",
                                value = cycles?.toString() ?: "não informado",
                                suspicious = manyCycles
                            ),
                            note = if (manyCycles) {
                                "Bateria já foi bastante carregada. Aparelho novo deveria ter perto de zero ciclos."
                            } else ""
                        ))

                        val uptimeMs = SystemClock.elapsedRealtime()
                        // Whole hours come from truncation. Uptime of 50 h shows as "2 dia(s) e 2
                        // h". Uptime of 5 h 7 min stays under 24 h and shows "5 h 7 min", with
                        // minutes taken modulo 60.
                        val hoursUp = TimeUnit.MILLISECONDS.toHours(uptimeMs)
                        add(ReportItem(
                            CheckRow(
                                label = "Ligado desde o último reinício",
                                value = if (hoursUp >= 24) {
                                    "${hoursUp / 24} dia(s) e ${hoursUp % 24} h"
                                } else {
                                    "${hoursUp} h ${TimeUnit.MILLISECONDS.toMinutes(uptimeMs) % 60} min"
                                },
                                suspicious = false
                            ),
                            note = ""
                        ))

                        // Apps instalados pelo usuário
                        val packageManager = context.packageManager
                        // If listing packages throws, the list falls back to empty. Both app rows
                        // then report nothing found.
                        val packages = runCatching {
                            packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
                        }.getOrElse { emptyList() }
                        // A user app needs a non-null applicationInfo with FLAG_SYSTEM clear, and
                        // this app's own package is excluded. Packages without applicationInfo
                        // fall into neither app list.
                        val userApps = packages.filter { p ->
                            p.applicationInfo?.let { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 } == true &&
                                p.packageName != context.packageName
                        }
                        // The oldest firstInstallTime among user apps decides the flag. It is set
                        // only when that time is more than 7 days ago, so exactly 7 days is not
                        // flagged.
                        val earliestInstall = userApps.minOfOrNull { it.firstInstallTime }
                        val oldInstalls = earliestInstall != null &&
                            System.currentTimeMillis() - earliestInstall >
                                TimeUnit.DAYS.toMillis(7)
                        add(ReportItem(
                            CheckRow(
                                label = "Apps instalados pelo usuário",
                                value = if (userApps.isEmpty()) "nenhum ✓"
                                else "${userApps.size} (primeiro em ${
                                    SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("pt-BR"))
                                        .format(Date(earliestInstall!!))
                                })",
                                suspicious = oldInstalls
                            ),
                            note = if (oldInstalls) {
                                "Tem app instalado há mais de 7 dias: o aparelho pode já ter sido usado."
                            } else ""
                        ))

                        // Pré-instalados de sistema fora da lista esperada.
                        val systemApps = packages.filter { p ->
                            p.applicationInfo?.let { (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 } == true
                        }.map { it.packageName }
                        // A system package is accepted when it equals or starts with any allowed
                        // entry. A prefix entry such as com.example therefore also accepts
                        // com.example.app. The result is sorted, so the listed names come in
                        // alphabetical order.
                        val extraSystem = systemApps.filterNot { name ->
                            ALLOWED_SYSTEM_PACKAGES.any { allowed ->
                                name == allowed || name.startsWith(allowed)
                            }
                        }.sorted()
                        // The note names at most the first 8 extra packages and appends "…" when
                        // there are more. With 10 extras, it lists 8 names followed by the
                        // ellipsis.
                        add(ReportItem(
                            CheckRow(
                                label = "Pré-instalados fora do padrão",
                                value = if (extraSystem.isEmpty()) "nenhum ✓" else extraSystem.size.toString(),
                                suspicious = extraSystem.isNotEmpty()
                            ),
                            note = if (extraSystem.isEmpty()) "" else
                                "Apps de sistema que não são da Motorola, Google ou operadora. O técnico confere: ${
                                    extraSystem.take(8).joinToString(", ").let { if (extraSystem.size > 8) "$it…" else it }
                                }"
                        ))
                    }
                    // The report is set before updateScanState below, so it is already in place
                    // when the state becomes ScanFinished.
                    viewModel.reportItems.setValue(items)
                    ScanFinished
                } else {
                    // The step carries the index of the next test in viewModel.tests.
                    ScanStep(currentIndex + 1)
                }
                viewModel.updateScanState(scanResult)
                return Unit
            }
        }
    }
}
