/*
 * Stand-in for the interface of the native IJK video player (a renderer, not rebuilt): the
 * listeners and codes the cloud-play SDK uses. See IjkMediaPlayer.
 */
package tv.privilin.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /** Statistics: extra is the number of frames shown in the last fps period. */
    int MEDIA_INFO_STATISTICS_FPS = 20001;
    /** Statistics: extra is the number of bytes received in the last bandwidth period. */
    int MEDIA_INFO_STATISTICS_BANDWIDTH = 20002;
    int MEDIA_ERROR_IO = -1004;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);

        boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg);
    }
}
