/*
 * Stand-in, not the SDK's code: reads the scripts the SDK evaluates in orca, calls of the form
 * name(arg, …) whose arguments are JavaScript literals (quoted strings, numbers, booleans, null).
 */
package orca

data class JsCall(val name: String, val args: List<Any?>) {
    fun string(index: Int): String? = args.getOrNull(index) as? String

    override fun toString() = "$name(${args.joinToString(", ")})"

    companion object {
        /** Null when the script is not a single call. */
        fun parse(script: String): JsCall? {
            val text = script.trim().removeSuffix(";")
            val open = text.indexOf('(')
            if (open <= 0 || !text.endsWith(")")) return null
            val end = text.length - 1
            val args = mutableListOf<Any?>()
            var i = open + 1
            while (i < end) {
                val c = text[i]
                when {
                    c == ' ' || c == ',' -> i++
                    c == '\'' || c == '"' -> {
                        val value = StringBuilder()
                        i++
                        while (text[i] != c) {
                            if (text[i] == '\\') {
                                i++
                                when (val escaped = text[i]) {
                                    'n' -> value.append('\n')
                                    'r' -> value.append('\r')
                                    't' -> value.append('\t')
                                    'b' -> value.append('\b')
                                    'f' -> value.append('\u000C')
                                    'u' -> { value.append(text.substring(i + 1, i + 5).toInt(16).toChar()); i += 4 }
                                    else -> value.append(escaped)
                                }
                            } else {
                                value.append(text[i])
                            }
                            i++
                        }
                        i++
                        args.add(value.toString())
                    }
                    else -> {
                        val comma = text.indexOf(',', i).takeIf { it in 0 until end } ?: end
                        args.add(literal(text.substring(i, comma).trim()))
                        i = comma
                    }
                }
            }
            return JsCall(text.substring(0, open).trim(), args)
        }

        private fun literal(token: String): Any? = when (token) {
            "true" -> true
            "false" -> false
            "null", "undefined" -> null
            else -> token.toLongOrNull() ?: token.toDoubleOrNull() ?: token
        }
    }
}
