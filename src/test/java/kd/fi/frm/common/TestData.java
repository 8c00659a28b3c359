package kd.fi.frm.common;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Puts rows into the stand-in's database for the tests.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Runs one SQL statement on the stand-in's database.
     */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fi"), sql, params);
    }

    /**
     * Sets a fa_billparam parameter of the GL app for all orgs; null removes it.
     */
    public static void billParam(String key, String value) {
        sql("delete from t_fa_billparam where fparam = ?", key);
        if (value != null) {
            sql("insert into t_fa_billparam (fid, fparam, fbizcloud, fbizapp, forgid, fvalue, fenable) values (?,?,?,?,0,?,'1')",
                    DB.genLongId("t_fa_billparam"), key, "83bfebc8000002ac", "1VUEMJU4W57X", value);
        }
    }
}
