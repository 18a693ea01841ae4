/*
 * Wraps a VideoPlayer in a scene2d Actor set up from the VideoParser.shared entry for the given
 * page and video. The init block creates the player, hides the actor, registers listeners and
 * starts the video file. The prepared listener sizes and centres the actor and sets loaded, which
 * play() waits for. Sequence start and checkpoint listeners toggle animating and pass the sequence
 * name to animStarted or animFinished. The actor draws only the overlay until a seek completes.
 */
package com.quavebex.gdx.video

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.viewport.Viewport

class VideoActor(pageIdentifier: String, videoIdentifier: String, viewport: Viewport, x: Int, y: Int, defaultFPS: Int, testing: Boolean = false) :
    Actor() {
    /**
     * Null when VideoPlayerCreator returns none; every use is a safe call, so the actor then draws
     * nothing and ignores play().
     */
    var video: VideoPlayer?

    var isHidden = false

    var loaded: Boolean = false
    var animating: Boolean = false

    var animFinished: ((String) -> Unit)? = null
    var animStarted: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    var overlay: TextureRegion? = null

    init {
        video = VideoPlayerCreator.createVideoPlayer(viewport, x, y, defaultFPS, testing)
        // Starts hidden; only the seek-complete listener below calls show().
        hide()

        video?.setOnPreparedListener(object : VideoPlayer.OnPreparedListener {
            override fun onPrepared(player: VideoPlayer) {
                // Width and height must be set before setPosition, because the override centres on
                // them: a 200x100 video with x=400, y=300 is placed at 300, 250.
                this@VideoActor.height = video?.getVideoHeight()?.toFloat() ?: 0f
                this@VideoActor.width = video?.getVideoWidth()?.toFloat() ?: 0f
                this@VideoActor.setPosition(x.toFloat(), y.toFloat())
                loaded = true
            }
        })

        // With no entry for this page and video, only the prepared listener is registered and no
        // file is played.
        val videoData = VideoParser.shared.getVideoData(pageIdentifier, videoIdentifier)
        videoData?.let { videoData ->
            video?.setName(videoData.name)
            video?.setSequences(videoData.sequences)

            videoData.overlayFileName?.let { overlayFileName ->
                val overlayTexture = Texture(pageIdentifier + "/video/" + overlayFileName)
                overlayTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                this.overlay = TextureRegion(overlayTexture)
            }

            video?.setOnCheckPointReachedListener(object : VideoPlayer.OnCheckPointReachedListener {
                override fun onCheckPointReached(player: VideoPlayer, state: VideoState) {
                    Gdx.app.log("Check", state.sequenceName)

                    animating = false
                    animFinished?.invoke(state.sequenceName)
                }
            })

            video?.setOnSequenceStartedListener(object : VideoPlayer.OnSequenceStartedListener {
                override fun onSequenceStarted(videoPlayer: VideoPlayer, state: VideoState) {
                    Gdx.app.log("start", state.sequenceName)

                    animating = true
                    animStarted?.invoke(state.sequenceName)
                }
            })

            video?.setOnCompletionListener(object : VideoPlayer.OnCompletionListener {
                override fun onCompletion(player: VideoPlayer) {
                    Gdx.app.log(this@VideoActor.javaClass.name, "${player.getName()} completed")
                }
            })

            video?.setOnSeekCompleteListener(object : VideoPlayer.OnSeekCompleteListener {
                override fun onSeekComplete(player: VideoPlayer) {
                    show()
                }
            })

            video?.setOnErrorListener(object : VideoPlayer.OnErrorListener {
                override fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, throwable: Throwable) {
                    // Errors are logged and reported only when onError is assigned; otherwise they
                    // are dropped.
                    onError?.let { callback ->
                        Gdx.app.error(this@VideoActor.javaClass.name, "${videoPlayer.getName()} error: ${throwable.message}", throwable)
                        callback(videoPlayer.getName())
                    }
                }
            })

            video?.play(Gdx.files.internal(pageIdentifier + "/video/" + videoData.videoFileName))
        }
    }

    fun hide() {
        isHidden = true
    }

    fun show() {
        isHidden = false
    }

    fun pointInMe(x: Float, y: Float): Boolean {
        // Strict comparisons leave out points on the border, and scale and rotation are ignored.
        return x > this.x && x < this.x + width && y > this.y && y < this.y + height
    }

    fun play(sequenceName: String) {
        // Calls made before preparation are discarded, not queued.
        if (loaded) {
            animating = true
            video?.playSequence(sequenceName)
        }
    }

    // Centers the actor on the given point
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x - width / 2, y - height / 2)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        // While hidden, the overlay is drawn at the actor's position at its own pixel size in
        // place of the video frame.
        if (! isHidden) {
            video?.render(batch)
        }
        else {
            if (video != null) {
                overlay?.let { batch?.draw(it, x, y, originX, originY, it.regionWidth.toFloat(), it.regionHeight.toFloat(), scaleX, scaleY, rotation) }
            }
        }
    }

    override fun remove(): Boolean {
        // Disposal is deferred through postRunnable, while super.remove() detaches the actor right
        // away.
        Gdx.app.postRunnable(object : Runnable {
            override fun run() {
                video?.dispose()
                overlay?.texture?.dispose()
            }
        })
        return super.remove()
    }

    override fun clear() {
        super.clear()
        // Unlike remove(), this disposes the player and the overlay immediately.
        video?.dispose()
        overlay?.texture?.dispose()
    }
}
