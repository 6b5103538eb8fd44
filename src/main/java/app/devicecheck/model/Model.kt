package app.devicecheck.model

/** One row of the health report. */
data class CheckRow(val label: String, val value: String, val suspicious: Boolean)

enum class TestStatus { PASSED, FAILED, SKIPPED }

/** The hand checks of the scan, in order, each with the question the screen asks. */
enum class TestId(val question: String) {
    SCREEN("A tela acende por inteiro, sem manchas, riscos ou pixels mortos?"),
    TOUCH("O toque responde em todos os cantos da tela?"),
    SPEAKER("O alto-falante toca som limpo, sem chiado?"),
    CAMERA("As câmeras traseira e frontal abrem e focam?"),
    BUTTONS("Os botões de volume e liga/desliga funcionam?"),
}
