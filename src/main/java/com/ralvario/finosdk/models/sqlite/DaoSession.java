/*
 * Holds one session's two DAOs. Each DAO is built from its own clone of the master config, so
 * identity-scope caches are not shared between sessions. Both DAOs are registered by entity class
 * with AbstractDaoSession, but only ImpsMappingDao has a getter here.
 */
package com.ralvario.finosdk.models.sqlite;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig fieldDetailsConfig;
    private final DaoConfig impsMappingConfig;

    private final FieldDetailsDao fieldDetailsDao;
    private final ImpsMappingDao impsMappingDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope leaves the master's config untouched. If the DAO class
        // was not registered in DaoMaster, get returns null and clone throws NullPointerException.
        fieldDetailsConfig = daoConfigMap.get(FieldDetailsDao.class).clone();
        fieldDetailsConfig.initIdentityScope(type);

        impsMappingConfig = daoConfigMap.get(ImpsMappingDao.class).clone();
        impsMappingConfig.initIdentityScope(type);

        fieldDetailsDao = new FieldDetailsDao(fieldDetailsConfig, this);
        impsMappingDao = new ImpsMappingDao(impsMappingConfig, this);

        // Registration lets the session's generic entity methods find the DAO from an entity's
        // class.
        registerDao(FieldDetails.class, fieldDetailsDao);
        registerDao(ImpsMapping.class, impsMappingDao);
    }

    public ImpsMappingDao getImpsMappingDao() {
        return impsMappingDao;
    }
}
