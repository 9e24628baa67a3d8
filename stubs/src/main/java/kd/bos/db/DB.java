// Stand-in of the platform's raw SQL access, on the stand-in's embedded database.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.Sql;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params));
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }
}
