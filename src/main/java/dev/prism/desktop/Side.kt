/*
 * Lists four sides, each with a lowercase label and a vertical flag, and turns label text back
 * into a side.
 */
package dev.prism.desktop

enum class Side(
    val label: String,
    val vertical: Boolean,
) {
    RIGHT("right", vertical = true),
    LEFT("left", vertical = true),
    TOP("top", vertical = false),
    BOTTOM("bottom", vertical = false),
    ;

    companion object {
        /**
         * Only the input is lowercased, so "Top" gives TOP, and an unknown label gives null.
         */
        fun parse(raw: String): Side? = entries.firstOrNull { it.label == raw.lowercase() }

        val names: List<String> get() = entries.map { it.label }
    }
}
