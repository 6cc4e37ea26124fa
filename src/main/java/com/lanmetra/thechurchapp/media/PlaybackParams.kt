/*
 * Snapshots the shared MediaPlaybackManager into a React Native map for the playback events sent
 * to JavaScript. buildParams reads the current item and the manager's duration, position, playlist
 * index and state flags on each call, so the map reflects the moment it is built.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.lanmetra.util.PlaybackState
import com.lanmetra.util.cast.PlaybackUtils

class PlaybackParams {
    companion object MediaStatusMapper {
        fun buildParams(): WritableMap {
            val playbackInstance = MediaPlaybackManager.getInstance()
            val currentItem = playbackInstance?.getCurrentItem()
            val params = Arguments.createMap()
            var activePlayId = currentItem?.playTrackingData?.playId
            // Without an active play session, the fallback id from PlaybackUtils replaces the
            // item's play id, even when the item has one.
            if (!playbackInstance.hasPlaySession()) {
                activePlayId = PlaybackUtils.getFallbackPlayId()
            }
            // playId is never null, unlike the two item id keys below, which are null when there
            // is no current item.
            params.putString("playId", if (activePlayId == null) "" else activePlayId)
            params.putString("mediaItemShortCode", currentItem?.getActiveMediaItemSapId())
            params.putString("customid", currentItem?.getActiveMediaItemCustomId())
            params.putInt("durationMsec", playbackInstance.getDuration())
            params.putInt("positionMsec", playbackInstance.getPosition())
            params.putInt("playlistIndex", playbackInstance.getPlaylistIndex())
            params.putBoolean("isLiveStream", playbackInstance.isLiveBroadcast())
            params.putBoolean(
                "isLoading",
                playbackInstance.state == PlaybackState.Preparing
            )
            params.putBoolean("isPlaying", playbackInstance.isPlaying())
            params.putBoolean("isSeekable", playbackInstance.isSeekable())
            params.putBoolean(
                "isSeeking",
                playbackInstance.state == PlaybackState.Seeking
            )
            params.putBoolean("isBuffering", playbackInstance.getLoading())
            params.putBoolean("isVideo", playbackInstance.videoRequested)
            params.putBoolean(
                "isAudioVideoSwitchEnabled", playbackInstance.hasVideoAndAudio()
            )
            return params
        }
    }
}
