/*
 * Writes posts and vote options through two prepared insertion statements, each built once in the
 * constructor. Both public methods assert they are off the main thread and wrap the write in a
 * transaction, which is committed only when the insert returns normally. Rows are written with
 * INSERT OR REPLACE, so a row with an existing id takes the old row's place.
 */
package dralalio.launcher.stream;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public final class PostDaoImpl implements PostDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<PostEntity> postAdapter;

    private final EntityInsertionAdapter<VoteOptionEntity> voteOptionAdapter;

    public PostDaoImpl(RoomDatabase database) {
        this.database = database;
        this.postAdapter = new EntityInsertionAdapter<PostEntity>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes below, from 1 for id to 7 for
                // flags; a change to one must be matched in the other.
                return "INSERT OR REPLACE INTO `Post` (`id`,`title`,`type`,`timestamp`,`img_url`,`content`,`flags`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PostEntity value) {
                stmt.bindLong(1, value.getId());
                // title and type are NOT NULL columns: a null there fails the insert.
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                stmt.bindLong(4, value.getTimestamp());
                if (value.getImgUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getImgUrl());
                }
                if (value.getContent() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getContent());
                }
                stmt.bindLong(7, value.getFlags());
            }
        };
        this.voteOptionAdapter = new EntityInsertionAdapter<VoteOptionEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `VoteOption` (`id`,`post`,`data`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VoteOptionEntity value) {
                stmt.bindLong(1, value.getId());
                // Binds the owning post's id; storePost passes the id of the post it has just
                // inserted.
                stmt.bindLong(2, value.getPostId());
                if (value.getData() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getData());
                }
            }
        };
    }

    @Override
    public void insert(PostEntity post) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            postAdapter.insert(post);
            // Skipped when insert throws, so endTransaction in finally rolls the write back
            // instead of committing it.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertVoteOptions(List<VoteOptionEntity> options) {
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // The whole list shares one transaction, so either every option is written or, on
            // failure, none; an empty list commits nothing.
            voteOptionAdapter.insert(options);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
