package dralalio.launcher.stream;

import java.util.List;

/**
 * Stores stream posts and the vote options that belong to them. Must not be called on the main
 * thread.
 */
public interface PostDao {

    /**
     * Inserts the post, replacing a stored post with the same id; the replaced post's vote options
     * go with it (the foreign key cascades).
     */
    void insert(PostEntity post);

    /** Inserts the options, replacing stored options with the same id. */
    void insertVoteOptions(List<VoteOptionEntity> options);
}
