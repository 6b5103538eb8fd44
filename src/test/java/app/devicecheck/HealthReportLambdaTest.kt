/*
 * Runs HealthReportLambda with branch 1 against a real ScanViewModel under Robolectric. Two tests
 * check answers: a later answer replaces the earlier one, and a stop request ends the scan. Two
 * tests fake a device through the Build, system property, battery and package manager shadows,
 * then read the report rows by label.
 */
package app.devicecheck

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import app.devicecheck.model.TestStatus
import app.devicecheck.report.ReportItem
import app.devicecheck.scan.ScanFinished
import app.devicecheck.scan.ScanStep
import app.devicecheck.scan.ScanStopped
import app.devicecheck.scan.ScanViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** The scan's rules (branch 1) and the report's rows, through a real ScanViewModel. */
@RunWith(RobolectricTestRunner::class)
class HealthReportLambdaTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aLaterAnswerOverwritesAndANullNoteRemovesTheOldOne() {
        val viewModel = ScanViewModel(app)
        val first = viewModel.tests.first()
        HealthReportLambda(viewModel, 1, first).invoke(TestStatus.FAILED, "riscada")
        assertEquals("riscada", viewModel.notes[first])
        HealthReportLambda(viewModel, 1, first).invoke(TestStatus.PASSED, null)
        assertEquals(TestStatus.PASSED, viewModel.statuses[first])
        assertNull(viewModel.notes[first])
        // Each answer moves on to the next index, here ScanStep(1).
        assertEquals(ScanStep(1), viewModel.state.value)
    }

    @Test
    fun aStopWinsOnTheLastTestAndIsReset() {
        val viewModel = ScanViewModel(app)
        viewModel.stopRequested = true
        // With the stop flag set, even the last test ends in ScanStopped rather than ScanFinished.
        HealthReportLambda(viewModel, 1, viewModel.tests.last()).invoke(TestStatus.SKIPPED, null)
        assertEquals(ScanStopped, viewModel.state.value)
        assertFalse(viewModel.stopRequested)
        // A stopped scan builds no report.
        assertNull(viewModel.reportItems.value)
        // The flag was reset, so answering again finishes the scan.
        HealthReportLambda(viewModel, 1, viewModel.tests.last()).invoke(TestStatus.PASSED, null)
        assertEquals(ScanFinished, viewModel.state.value)
    }

    @Test
    fun flagsAModifiedOrUsedPhone() {
        ShadowBuild.setManufacturer("Samsung")
        // ANDROID_BY_API maps 14 to 34..34, so release 14.0.1 on API 35 is flagged.
        ShadowBuild.setVersionRelease("14.0.1")
        // A patch 400 days old is flagged, while 365 days in the next test passes.
        ShadowBuild.setVersionSecurityPatch(daysAgo(400))
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "orange")
        // 21 cycles is flagged, while 20 passes.
        batteryCycles(21)
        // A user app installed 8 days ago is flagged; one from 6 days ago passes.
        install("com.user.app", 0, 8)
        (9 downTo 1).forEach { install("com.vendor.app$it", ApplicationInfo.FLAG_SYSTEM) }
        // This package has the allowed prefix com.motorola., so it is not counted and the total
        // stays 9.
        install("com.motorola.camera", ApplicationInfo.FLAG_SYSTEM)
        val rows = report()
        // Of all the rows, only the uptime row is not suspicious.
        assertEquals(listOf("Ligado desde o último reinício"), rows.values.filterNot { it.row.suspicious }.map { it.row.label })
        assertEquals("diz 14.0.1, mas é API 35", rows.getValue("Android").row.value)
        assertEquals("bootloader desbloqueado (orange)", rows.getValue("Sistema").row.value)
        val extra = rows.getValue("Pré-instalados fora do padrão")
        assertEquals("9", extra.row.value)
        assertEquals((1..8).joinToString(", ") { "com.vendor.app$it" } + "…", extra.note.substringAfter("confere: "))
        // test-keys in the build tags turns Sistema into root, taking precedence over the unlocked
        // bootloader.
        ShadowBuild.setTags("release-keys,test-keys")
        assertEquals("root detectado (test-keys)", report().getValue("Sistema").row.value)
    }

    @Test
    fun passesANewMotorolaAtTheLimits() {
        ShadowBuild.setManufacturer("motorola")
        ShadowBuild.setVersionSecurityPatch(daysAgo(365))
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green")
        batteryCycles(20)
        install("com.user.app", 0, 6)
        // com.google. is an allowed prefix.
        install("com.google.android.gms", ApplicationInfo.FLAG_SYSTEM)
        val rows = report()
        assertEquals(emptyList<String>(), rows.values.filter { it.row.suspicious }.map { it.row.label })
        assertEquals("original ✓", rows.getValue("Sistema").row.value)
        assertEquals("20", rows.getValue("Ciclos da bateria").row.value)
    }

    private fun report(): Map<String, ReportItem> {
        val viewModel = ScanViewModel(app)
        // One PASSED answer on the last test of a fresh view model is enough to finish a scan and
        // build a report.
        HealthReportLambda(viewModel, 1, viewModel.tests.last()).invoke(TestStatus.PASSED, null)
        assertEquals(ScanFinished, viewModel.state.value)
        @Suppress("UNCHECKED_CAST")
        return (viewModel.reportItems.value as List<ReportItem>).associateBy { it.row.label }
    }

    /**
     * Uses the same yyyy-MM-dd form as the security patch string.
     */
    private fun daysAgo(days: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)))

    /**
     * The broadcast is sticky, so a registerReceiver call with a null receiver gets this intent
     * back.
     */
    private fun batteryCycles(cycles: Int) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_CYCLE_COUNT, cycles))

    private fun install(name: String, flags: Int, installedDaysAgo: Long = 0) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
            firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(installedDaysAgo)
        })
}
