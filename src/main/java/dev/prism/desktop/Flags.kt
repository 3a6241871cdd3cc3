/*
 * Splits command-line arguments in one pass. Each flag in the known set takes the next argument as
 * its value; every other argument, including unknown flags, is kept in order as positional. If a
 * flag repeats, its last value wins.
 */
package dev.prism.desktop

/** Arguments in, with the options pulled out and what is left read as the inputs. */
internal class Flags(args: List<String>) {
    private val values = LinkedHashMap<String, String>()
    val positional = ArrayList<String>()

    init {
        val takesValue = setOf(
            "-o", "-b", "-e", "-s", "-v", "-d", "-c", "-g", "-n",
            "--size", "--strip", "--shroud", "--label", "--layout", "--side",
            "--codes", "--upscale", "--loop", "--preset",
        )
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            if (arg in takesValue) {
                // A value flag at the very end has nothing to take, so this is a usage error.
                values[arg] = args.getOrNull(i + 1) ?: throw UsageException("$arg needs a value")
                i += 2
            } else {
                positional.add(arg)
                i++
            }
        }
    }

    fun string(flag: String): String? = values[flag]

    /**
     * Returns the fallback only when the flag is absent; a value that is present but not a number
     * is an error.
     */
    fun int(flag: String, fallback: Int): Int {
        val raw = values[flag] ?: return fallback
        return raw.toIntOrNull() ?: throw UsageException("$flag must be a number, got $raw")
    }
}
