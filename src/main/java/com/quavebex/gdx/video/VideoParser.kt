/*
 * Loads videos.json once, through the eagerly built shared instance, into a map from page key to
 * video key to VideoData; later lookups only read it.
 */
package com.quavebex.gdx.video

import com.badlogic.gdx.Gdx
import org.json.JSONObject

class VideoParser {
    var pageVideos: HashMap<String, HashMap<String, VideoData>> = HashMap()

    private constructor() {
        loadData()
    }

    companion object {
        val shared = VideoParser()
    }

    private fun loadData() {
        val file = Gdx.files.internal("videos.json")
        val json = JSONObject(file.readString())
        // Each top-level value must be an object of video objects, or getJSONObject throws while
        // loading.
        for (pageKey in json.keys()) {
            val pageJson = json.getJSONObject(pageKey)
            val videos = HashMap<String, VideoData>()
            for (videoKey in pageJson.keys()) {
                val videoJson = pageJson.getJSONObject(videoKey)
                videos.put(videoKey, VideoData(videoKey, videoJson))
            }
            pageVideos.put(pageKey, videos)
        }
    }

    fun getVideoData(pageIdentifier: String, itemName: String): VideoData? {
        // Returns null when either the page or the video key is absent.
        return pageVideos[pageIdentifier]?.get(itemName)
    }
}
