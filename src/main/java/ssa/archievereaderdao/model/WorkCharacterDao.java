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
 * DAO for table "WORK_CHARACTER".
*/
public class WorkCharacterDao extends AbstractDao<WorkCharacter, Long> {

    public static final String TABLENAME = "WORK_CHARACTER";

    /**
     * Properties of entity WorkCharacter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CworkId = new Property(1, Long.class, "cworkId", false, "CWORK_ID");
        public final static Property CharacterId = new Property(2, Long.class, "characterId", false, "CHARACTER_ID");
    }

    private Query<WorkCharacter> workItem_CharacterIdsQuery;

    private DaoSession daoSession;

    public WorkCharacterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WORK_CHARACTER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CWORK_ID\" INTEGER," + // 1: cworkId
                "\"CHARACTER_ID\" INTEGER," + // 2: characterId
                "UNIQUE (\"CWORK_ID\", \"CHARACTER_ID\"));"); // one link per work and character
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_CHARACTER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WorkCharacter entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cworkId = entity.getCworkId();
        if (cworkId != null) {
            stmt.bindLong(2, cworkId);
        }
 
        Long characterId = entity.getCharacterId();
        if (characterId != null) {
            stmt.bindLong(3, characterId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkCharacter entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cworkId = entity.getCworkId();
        if (cworkId != null) {
            stmt.bindLong(2, cworkId);
        }
 
        Long characterId = entity.getCharacterId();
        if (characterId != null) {
            stmt.bindLong(3, characterId);
        }
    }

    @Override
    protected final void attachEntity(WorkCharacter entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session it needs to resolve its relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public WorkCharacter readEntity(Cursor cursor, int offset) {
        WorkCharacter entity = new WorkCharacter(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cworkId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // characterId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, WorkCharacter entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCworkId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCharacterId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(WorkCharacter entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(WorkCharacter entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WorkCharacter entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "characterIds" to-many relationship of WorkItem. */
    public List<WorkCharacter> _queryWorkItem_CharacterIds(Long cworkId) {
        synchronized (this) {
            if (workItem_CharacterIdsQuery == null) {
                QueryBuilder<WorkCharacter> queryBuilder = queryBuilder();
                // The null is a placeholder: the work id is bound below as a parameter.
                queryBuilder.where(Properties.CworkId.eq(null));
                workItem_CharacterIdsQuery = queryBuilder.build();
            }
        }
        Query<WorkCharacter> query = workItem_CharacterIdsQuery.forCurrentThread();
        query.setParameter(0, cworkId);
        return query.list();
    }

}
