/*
 * A bare list of comments, without the common reply fields.
 */
package qsbk.app.ye.model.bean;

import java.util.List;

public class CommentsResponse {
    public List<Comment> comments;
}
