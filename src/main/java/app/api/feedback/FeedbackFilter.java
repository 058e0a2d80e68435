/*
 * Filter values given to loadTimeline, which passes them with the scope to AppFiles.readHomeJson
 * to choose the timeline file.
 */
package app.api.feedback;

public enum FeedbackFilter {
    TODOS, DADO, RECEBIDO,
}
