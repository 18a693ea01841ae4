/*
 * Holds one video's settings read from a JSON object: its file, an optional overlay and named
 * start-end ranges parsed from one string.
 */
package com.quavebex.gdx.video

import org.json.JSONObject

class VideoData(name: String, json: JSONObject) {
    var name: String = name
    var videoFileName: String = json.getString("file")
    var overlayFileName: String? = json.optString("overlay", null)
    var sequences: HashMap<String, LoopConfig> = parseSequences(json.getString("sequences"))

    // Format: "name:start-end,name:start-end,..."
    private fun parseSequences(seqStr: String): HashMap<String, LoopConfig> {
        val sequences = HashMap<String, LoopConfig>()

        // "intro:0-30,loop:31-90" yields intro→LoopConfig(0, 30, true) and loop→LoopConfig(31, 90,
        // true); a repeated name keeps the last range.
        for (seqItem in seqStr.split(",")) {
            val name = seqItem.split(":")[0]
            val start = seqItem.split(":")[1].split("-")[0].toInt()
            val end  = seqItem.split(":")[1].split("-")[1].toInt()
            sequences.put(name, LoopConfig(start.toLong(), end.toLong(), true))
        }
        return sequences
    }
}
