package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.activity.PFCommentsActivity;

/**
 * The comments of a classroom post (/post/comments) with a box to add one (/post/comment), as
 * PFCommentsActivity does for a work. Returns RESULT_OK with the int "comment": how many comments
 * were added.
 */
public class PFClassroomCommentActivity extends PFCommentsActivity {

    private int commentNum = 0;

    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent(context, PFClassroomCommentActivity.class);
        intent.putExtra("postId", postId);
        return intent;
    }

    @Override
    protected String idKey() {
        return "postId";
    }

    @Override
    protected String commentsUrl(int id, int page, int size, long time) {
        return PFInterface.classroomCommentsUrl(id, page, size, time);
    }

    @Override
    protected String commentUrl() {
        return PFInterface.classroomCommentUrl();
    }

    @Override
    protected void onCommentAdded() {
        // The caller adds the number of comments posted here to its count.
        commentNum++;
        Intent data = new Intent();
        data.putExtra("comment", commentNum);
        setResult(RESULT_OK, data);
    }
}
