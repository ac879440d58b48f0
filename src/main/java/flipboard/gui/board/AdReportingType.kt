package flipboard.gui.board

/**
 * Why the user reports an ad; the name is sent to the server.
 */
enum class AdReportingType {
    irrelevant,
    offensive,
    repetitive,
    misleading,
    other,
}
