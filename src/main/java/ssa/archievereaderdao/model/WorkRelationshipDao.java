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
 * DAO for table "WORK_RELATIONSHIP".
*/
public class WorkRelationshipDao extends AbstractDao<WorkRelationship, Long> {

    public static final String TABLENAME = "WORK_RELATIONSHIP";

    /**
     * Properties of entity WorkRelationship.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RworkId = new Property(1, Long.class, "rworkId", false, "RWORK_ID");
        public final static Property RelationshipId = new Property(2, Long.class, "relationshipId", false, "RELATIONSHIP_ID");
    }

    private Query<WorkRelationship> workItem_RelationshipIdsQuery;

    private DaoSession daoSession;

    public WorkRelationshipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WORK_RELATIONSHIP\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RWORK_ID\" INTEGER," + // 1: rworkId
                "\"RELATIONSHIP_ID\" INTEGER," + // 2: relationshipId
                "UNIQUE (\"RWORK_ID\", \"RELATIONSHIP_ID\"));"); // one link per work and relationship
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_RELATIONSHIP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WorkRelationship entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long rworkId = entity.getRworkId();
        if (rworkId != null) {
            stmt.bindLong(2, rworkId);
        }
 
        Long relationshipId = entity.getRelationshipId();
        if (relationshipId != null) {
            stmt.bindLong(3, relationshipId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkRelationship entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long rworkId = entity.getRworkId();
        if (rworkId != null) {
            stmt.bindLong(2, rworkId);
        }
 
        Long relationshipId = entity.getRelationshipId();
        if (relationshipId != null) {
            stmt.bindLong(3, relationshipId);
        }
    }

    @Override
    protected final void attachEntity(WorkRelationship entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session it needs to resolve its relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WorkRelationship readEntity(Cursor cursor, int offset) {
        WorkRelationship entity = new WorkRelationship(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // rworkId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // relationshipId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WorkRelationship entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRworkId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRelationshipId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(WorkRelationship entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WorkRelationship entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WorkRelationship entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "relationshipIds" to-many relationship of WorkItem. */
    public List<WorkRelationship> _queryWorkItem_RelationshipIds(Long rworkId) {
        synchronized (this) {
            if (workItem_RelationshipIdsQuery == null) {
                QueryBuilder<WorkRelationship> queryBuilder = queryBuilder();
                // The null is a placeholder: the work id is bound below as a parameter.
                queryBuilder.where(Properties.RworkId.eq(null));
                workItem_RelationshipIdsQuery = queryBuilder.build();
            }
        }
        Query<WorkRelationship> query = workItem_RelationshipIdsQuery.forCurrentThread();
        query.setParameter(0, rworkId);
        return query.list();
    }

}
