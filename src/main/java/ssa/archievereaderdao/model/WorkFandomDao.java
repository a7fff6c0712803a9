package ssa.archievereaderdao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "WORK_FANDOM".
*/
public class WorkFandomDao extends AbstractDao<WorkFandom, Long> {

    public static final String TABLENAME = "WORK_FANDOM";

    /**
     * Properties of entity WorkFandom.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FworkId = new Property(1, Long.class, "fworkId", false, "FWORK_ID");
        public final static Property FfandomId = new Property(2, Long.class, "ffandomId", false, "FFANDOM_ID");
    }

    private Query<WorkFandom> workItem_FandomIdsQuery;

    private DaoSession daoSession;

    public WorkFandomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WORK_FANDOM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FWORK_ID\" INTEGER," + // 1: fworkId
                "\"FFANDOM_ID\" INTEGER," + // 2: ffandomId
                "UNIQUE (\"FWORK_ID\", \"FFANDOM_ID\"));"); // one link per work and fandom
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_FANDOM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WorkFandom entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long fworkId = entity.getFworkId();
        if (fworkId != null) {
            stmt.bindLong(2, fworkId);
        }
 
        Long ffandomId = entity.getFfandomId();
        if (ffandomId != null) {
            stmt.bindLong(3, ffandomId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkFandom entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long fworkId = entity.getFworkId();
        if (fworkId != null) {
            stmt.bindLong(2, fworkId);
        }
 
        Long ffandomId = entity.getFfandomId();
        if (ffandomId != null) {
            stmt.bindLong(3, ffandomId);
        }
    }

    @Override
    protected final void attachEntity(WorkFandom entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session it needs to resolve its relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WorkFandom readEntity(Cursor cursor, int offset) {
        WorkFandom entity = new WorkFandom(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // fworkId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // ffandomId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WorkFandom entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFworkId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFfandomId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(WorkFandom entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WorkFandom entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WorkFandom entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "fandomIds" to-many relationship of WorkItem. */
    public List<WorkFandom> _queryWorkItem_FandomIds(Long fworkId) {
        synchronized (this) {
            if (workItem_FandomIdsQuery == null) {
                QueryBuilder<WorkFandom> queryBuilder = queryBuilder();
                // The null is a placeholder: the work id is bound below as a parameter.
                queryBuilder.where(Properties.FworkId.eq(null));
                workItem_FandomIdsQuery = queryBuilder.build();
            }
        }
        Query<WorkFandom> query = workItem_FandomIdsQuery.forCurrentThread();
        query.setParameter(0, fworkId);
        return query.list();
    }

}
