package io.privanor.components.okay.enrollment

object EnrollmentUtil {
    // Expands a short "#RGB" color into "#RRGGBB"
    fun fixColorLength(textColor: String): String {
        if (textColor.length == 4) {
            // Doubles each digit, so "#a1f" becomes "#aa11ff"; other lengths pass through.
            return textColor.replace("""#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])""".toRegex(), "#$1$1$2$2$3$3")
        }
        return textColor
    }
}
