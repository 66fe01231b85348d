package com.weather.pangea.data

import com.weather.pangea.core.InputStream
import java.io.Reader

/**
 * A JSON value as plain Kotlin: a String, Number, Boolean, List of values or [JsonObject].
 */
typealias JsonPrimitive = Any

/**
 * A JSON object as a map keyed by member name.
 */
typealias JsonObject = Map<String, JsonPrimitive>

/**
 * Malformed JSON, or JSON that does not have the expected shape.
 */
class JsonException(message: String) : Exception(message)

/**
 * A JSON value read lazily from a stream. Objects and arrays are read only as they are iterated,
 * so a stream is read once, front to back: every element must be finished, by iterating it, by
 * [toPrimitive] or by [skip], before the elements after it are read. Moving on in an object or
 * array skips whatever of the previous element was left unread.
 */
sealed interface JsonStreamingElement {
    /**
     * Reads past the unread rest of this element.
     */
    fun skip()

    /**
     * Reads the unread rest of this element as a plain value; JSON null gives null.
     */
    fun toPrimitive(): JsonPrimitive?
}

/**
 * A JSON string.
 */
class JsonString(val value: String) : JsonStreamingElement {
    /**
     * The whole string was read when this was made, so nothing is left to skip.
     */
    override fun skip() {}

    override fun toPrimitive(): JsonPrimitive = value

    override fun toString(): String = "\"$value\""
}

/**
 * A JSON number, boolean or null, read whole.
 */
class JsonValue internal constructor(val value: JsonPrimitive?) : JsonStreamingElement {
    override fun skip() {}

    override fun toPrimitive(): JsonPrimitive? = value

    override fun toString(): String = value.toString()
}

/**
 * A JSON array, iterated (once) over its elements.
 */
class JsonStreamingArray internal constructor(
    private val tokenizer: JsonTokenizer
) : JsonStreamingElement, Iterable<JsonStreamingElement> {
    /**
     * Each array has its own separator state, so nested arrays track their own position in the
     * shared stream.
     */
    private val items = JsonItems(tokenizer, ']')

    override fun iterator(): Iterator<JsonStreamingElement> = object : Iterator<JsonStreamingElement> {
        override fun hasNext(): Boolean = items.hasNext()

        override fun next(): JsonStreamingElement {
            if (!hasNext()) throw NoSuchElementException()
            // take records the element so the next hasNext skips whatever of it was left unread.
            return items.take(tokenizer.readElement())
        }
    }

    /**
     * iterator() shares items, so a fresh iterator resumes after the elements already read.
     * Skipping a partly read array finishes the rest, up to and including the closing bracket.
     */
    override fun skip() = forEach { it.skip() }

    override fun toPrimitive(): JsonPrimitive = map { it.toPrimitive() }

    override fun toString(): String = "JsonStreamingArray"
}

/**
 * A JSON object, iterated (once) over its members as name and element pairs, in stream order.
 */
class JsonStreamingObject internal constructor(
    private val tokenizer: JsonTokenizer
) : JsonStreamingElement, Iterable<Pair<String, JsonStreamingElement>> {
    private val items = JsonItems(tokenizer, '}')

    override fun iterator(): Iterator<Pair<String, JsonStreamingElement>> =
        object : Iterator<Pair<String, JsonStreamingElement>> {
            override fun hasNext(): Boolean = items.hasNext()

            override fun next(): Pair<String, JsonStreamingElement> {
                if (!hasNext()) throw NoSuchElementException()
                // Member names must be strings; readString fails on anything else.
                val name = tokenizer.readString()
                tokenizer.expect(':')
                return name to items.take(tokenizer.readElement())
            }
        }

    override fun skip() = forEach { it.second.skip() }

    /**
     * LinkedHashMap keeps stream order. A repeated name keeps its first position but takes the
     * last value.
     */
    override fun toPrimitive(): JsonPrimitive = associateTo(LinkedHashMap<String, Any?>()) { (name, element) ->
        name to element.toPrimitive()
    }

    override fun toString(): String = "JsonStreamingObject"
}

/**
 * Starts reading a JSON object from this stream, as UTF-8. Only the opening brace is read here;
 * the members are read as the result is iterated. The caller closes the stream.
 *
 * @throws JsonException if the stream does not start with an object
 */
fun InputStream.streamingParseJsonObject(): JsonStreamingObject =
    JsonTokenizer(reader(Charsets.UTF_8)).readElement() as? JsonStreamingObject
        ?: throw JsonException("JSON did not start with an object")

/**
 * The separators between the items of an array or object: moves to the next item, skipping the
 * unread rest of the previous one, until the closing character.
 */
private class JsonItems(private val tokenizer: JsonTokenizer, private val close: Char) {
    // The element handed out last, skipped before the next separator is read.
    private var current: JsonStreamingElement? = null
    private var first = true
    private var ready = false
    private var finished = false

    fun hasNext(): Boolean {
        if (finished) return false
        // Repeated hasNext calls without next must not consume another comma.
        if (ready) return true
        current?.skip()
        current = null
        // The close is checked before the comma. In "[1,]" the comma is consumed, and then
        // readElement fails on ']'.
        if (tokenizer.peekToken() == close.code) {
            tokenizer.read()
            finished = true
            return false
        }
        // A comma is required only between items, so "[,1]" fails when ',' is read as an element.
        if (!first) tokenizer.expect(',')
        first = false
        ready = true
        return true
    }

    fun take(element: JsonStreamingElement): JsonStreamingElement {
        ready = false
        current = element
        return element
    }
}

/**
 * Reads JSON tokens from a [Reader], one character ahead.
 */
internal class JsonTokenizer(private val reader: Reader) {
    /**
     * offset counts the characters consumed before the current buffer, so offset + position is the
     * absolute character index used in errors.
     */
    private val buffer = CharArray(8192)
    private var position = 0
    private var limit = 0
    private var offset = 0L

    /** The next character without reading it, or -1 at the end. */
    private fun peek(): Int {
        if (position == limit) {
            offset += limit
            // Reader.read gives -1 at the end. Coercing it to 0 leaves limit == position, so every
            // later peek returns -1 again.
            limit = reader.read(buffer).coerceAtLeast(0)
            position = 0
            if (limit == 0) return -1
        }
        return buffer[position].code
    }

    /**
     * At the end of input nothing moves and -1 is returned.
     */
    fun read(): Int = peek().also { if (it != -1) position++ }

    /** The next character that is not white space, without reading it. */
    fun peekToken(): Int {
        // Only the four JSON white space characters are skipped.
        while (peek().let { it == ' '.code || it == '\n'.code || it == '\r'.code || it == '\t'.code }) read()
        return peek()
    }

    fun expect(char: Char) {
        val found = peekToken()
        if (found != char.code) fail("Expected '$char' but found ${describe(found)}")
        read()
    }

    /** Reads the next value; numbers, strings, booleans and null are read whole. */
    fun readElement(): JsonStreamingElement = when (val next = peekToken()) {
        '{'.code -> read().let { JsonStreamingObject(this) }
        '['.code -> read().let { JsonStreamingArray(this) }
        '"'.code -> JsonString(readString())
        't'.code -> JsonValue(readWord("true", true))
        'f'.code -> JsonValue(readWord("false", false))
        'n'.code -> JsonValue(readWord("null", null))
        else -> if (next == '-'.code || next in '0'.code..'9'.code) JsonValue(readNumber())
        else fail("Unexpected ${describe(next)}")
    }

    fun readString(): String {
        expect('"')
        val text = StringBuilder()
        while (true) {
            val char = read()
            when {
                char == '"'.code -> return text.toString()
                char == '\\'.code -> text.append(readEscape())
                char == -1 -> fail("Unterminated string")
                // Raw characters below 0x20 must be escaped inside JSON strings.
                char < 0x20 -> fail("Control character in string")
                else -> text.append(char.toChar())
            }
        }
    }

    private fun readEscape(): Char = when (val char = read()) {
        '"'.code, '\\'.code, '/'.code -> char.toChar()
        'b'.code -> '\b'
        'f'.code -> '\u000C'
        'n'.code -> '\n'
        'r'.code -> '\r'
        't'.code -> '\t'
        'u'.code -> String(CharArray(4) { read().toChar() }).toIntOrNull(16)?.toChar()
            ?: fail("Invalid unicode escape")
        else -> fail("Invalid escape ${describe(char)}")
    }

    private fun <T> readWord(word: String, value: T): T {
        word.forEach { if (read() != it.code) fail("Expected $word") }
        return value
    }

    /** Whole numbers become Int, or Long when too large for Int; others become Double. */
    private fun readNumber(): Number {
        val text = StringBuilder()
        // Every number-like character is collected first and the regex decides. "1-2" is taken
        // whole and rejected, rather than leaving "-2" for later.
        while (peek().let { it in '0'.code..'9'.code || it == '-'.code || it == '+'.code || it == '.'.code || it == 'e'.code || it == 'E'.code }) {
            text.append(read().toChar())
        }
        val number = text.toString()
        if (!NUMBER.matches(number)) fail("Invalid number $number")
        // "1e2" gives 100.0, "3000000000" gives a Long, and a whole number too large for Long
        // gives a Double.
        return if (number.any { it == '.' || it == 'e' || it == 'E' }) number.toDouble()
        else number.toIntOrNull() ?: number.toLongOrNull() ?: number.toDouble()
    }

    private fun describe(char: Int): String = if (char == -1) "end of input" else "'${char.toChar()}'"

    /**
     * Points just after the character that caused the failure for read errors, or at it for peeked
     * ones.
     */
    private fun fail(message: String): Nothing = throw JsonException("$message at character ${offset + position}")

    private companion object {
        // JSON number grammar: no leading '+', no leading zeros ("01" fails), and at least one
        // digit after '.' or the exponent sign.
        val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
    }
}
