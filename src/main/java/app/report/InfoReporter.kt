package app.report

import sink.ReportSink

// Collects a summary from obj through reflection once, then reports it together with the elapsed time.
object InfoReporter {
    private var cachedSummary: String? = null

    fun report(obj: Any, sink: ReportSink) {
        val start = System.currentTimeMillis()
        var time: Long

        // The outer check skips the lock once a summary is cached; the inner check stops a thread
        // that waited on the lock from building it again.
        if (cachedSummary == null) {
            synchronized(InfoReporter) {
                // Taken inside the lock, so this time includes any wait for it.
                val i = Timer.elapsedSince(start)
                if (cachedSummary == null) {
                    val builder = StringBuilder()
                    // Any missing member makes !! throw, leaving cachedSummary null so the next
                    // call retries.
                    var method = obj.javaClass.methods.firstOrNull { it.name == InfoReporter.decode(longArrayOf(1542778057562597953L, 2325865580036359560L)) }!!
                    builder.append(method.invoke(obj) as String)
                    builder.append("/")
                    // Same lookup as above, so location equals the text before the slash.
                    method = obj.javaClass.methods.firstOrNull { it.name == InfoReporter.decode(longArrayOf(1542778057562597953L, 2325865580036359560L)) }!!
                    val location = method.invoke(obj) as String
                    method = obj.javaClass.methods.firstOrNull { it.name == InfoReporter.decode(longArrayOf(1186156885889660254L, 4564465773879172729L, 2048840365170687360L)) }!!
                    val o = method.invoke(obj)
                    // Picks the (String, int) overload; it is called with location and 0.
                    method = o.javaClass.methods.firstOrNull { it.name == InfoReporter.decode(longArrayOf(1542778057562597953L, 2325865575607372943L)) && it.parameterTypes.contentEquals(arrayOf(String::class.java, Int::class.javaPrimitiveType)) }!!
                    val o2 = method.invoke(o, location, 0)
                    val field = o2.javaClass.fields.firstOrNull { it.name == InfoReporter.decode(longArrayOf(1620478284895625073L, 4566143520307208034L)) }!!
                    builder.append(field.get(o2) as String)
                    cachedSummary = builder.toString()
                }
                time = i
            }
        } else {
            time = Timer.elapsedSince(start)
        }
        sink.write(InfoReporter.decode(longArrayOf(1251767914467841840L, 6141590281651772382L)), cachedSummary!!)
        sink.write(InfoReporter.decode(longArrayOf(1606490066973119792L, 4843368847229202268L, 2902891381625904480L)), time.toString())
    }

    // Decodes a string packed into the longs as XOR-chained bytes; the top byte of the first long (xor 18) sets the length.
    private fun decode(keys: LongArray): String {
        val head = ((keys[0] shr 56).toByte().toInt() xor 18).toByte()
        // A head of 0 counts as 8; two longs with head 5 give (2-1)*8-1+5 = 12 bytes.
        val length = (keys.size - 1) * 8 - 1 + (if (head.toInt() == 0) 8 else head.toInt())
        val data = ByteArray(length)
        var current: Byte
        // The first byte is chained against the length itself.
        var previous = length.toByte()
        var word = 0
        // Starts at byte 1 because byte 0 of the first long holds the length header.
        var position = 1
        for (i in 0 until length) {
            current = ((keys[word] shl (position * 8)) shr 56).toByte()
            data[i] = (previous.toInt() xor current.toInt()).toByte()
            if (++position == 8) {
                word++
                position = 0
            }
            previous = current
        }
        return String(data, Charsets.UTF_8)
    }
}
