/*
 * Contract with one method that takes a PlaybackService to inject.
 */
package by.calritra.spotishkafly.ui.notification;

public interface PlaybackService_GeneratedInjector {
  void injectPlaybackService(PlaybackService playbackService);
}
