// Stand-in for Crashlytics Answers' RatingEvent (outside service).
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {

    public RatingEvent() {
        super("Rating");
    }

    public RatingEvent putRating(int value) {
        return put("rating", value);
    }

    public RatingEvent putContentName(String value) {
        return put("contentName", value);
    }

    public RatingEvent putContentType(String value) {
        return put("contentType", value);
    }

    public RatingEvent putContentId(String value) {
        return put("contentId", value);
    }
}
