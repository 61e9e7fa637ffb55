/*
 * Maps plain Java objects to SQL statements by reflection and runs them through DBHelper, using
 * its pst prepared statement or its conn connection and normally closing the helper before
 * returning. Inserts take the table name from EasyDB.getTableName() or the lowercased simple class
 * name, list the object's declared fields as columns and bind each value as a string parameter, so
 * getSaveSQL and getSaveValues must walk the same getDeclaredFields result to keep column i paired
 * with value i. Finds, updates and deletes build "key = ?" conditions from parallel item and value
 * arrays and bind them after any SET parameters. query then copies each result row into a new
 * instance through the fields' setter methods. Most failures are printed and reported as false,
 * -1, null or an empty list rather than thrown.
 */
package tech.caldania.easydb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.caldania.easydb.bean.EasyDB;

/**
 * Every member is static and the class keeps no state of its own, so each public call builds its
 * own DBHelper.
 */
public class DBUtils {

    /**
     * save EasyDB object into db ,if some field has a special filed ,grammar would be error!
     * @param obj
     */
    public static boolean save(Object obj) {
        // A null table makes getSaveSQL derive the table name from the object itself.
        return save(obj, null);
    }


    /**
     * save EasyDB object into a special table table,if some field has a special filed ,grammar would be error
     * @param obj
     * @param table
     */
    public static boolean save(Object obj, String table) {
        String sql = getSaveSQL(obj, table);
        // Values are read only once the SQL was built, because getSaveSQL returns null for a null
        // object and getSaveValues would then dereference it.
        List<String> values = sql == null ? null : getSaveValues(obj);
        if (sql == null || values == null) {
            System.out.println("生成SQL语句错误");
            return false;
        }
        // The helper gets the finished INSERT text, and its pst statement is the one whose ?
        // markers setParams fills.
        DBHelper dbHelper = new DBHelper(sql);
        boolean ret = false;
        try {
            setParams(dbHelper.pst, values);
            // executeUpdate returns the affected row count, so a one-row insert gives 1 and true,
            // while 0 rows gives false.
            ret = dbHelper.pst.executeUpdate() > 0;
            dbHelper.close();
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
        }
        return ret;
    }


    /**
     * get a object '' save sql
     * @param obj
     * @param table
     * @return
     */
    private static String getSaveSQL(Object obj, String table) {
        if (obj == null) {
            System.out.println("存储对象不能为空");
            return null;
        }

        String tableName = null;
        // An explicit table wins; otherwise an EasyDB object names its own table and any other
        // object uses its lowercased simple class name, so class Student maps to table student.
        if (table == null) {
            if (obj instanceof EasyDB) {
                tableName = ((EasyDB) obj).getTableName();
            } else {
                tableName = obj.getClass().getSimpleName().toLowerCase();
            }
        } else {
            tableName = table;
        }
        String sql = "insert into " + tableName + " (";
        String names = "";
        String values = "";
        // getDeclaredFields lists only fields declared on this class, not inherited ones, and
        // static fields are listed too, so each of them becomes a column.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            names += name + ",";
            values += "?,";
        }
        // Cuts the trailing commas; for fields id and name the statement becomes insert into
        // student (id,name) values (?,?).
        names = names.substring(0, names.length() - 1);
        values = values.substring(0, values.length() - 1);
        sql += names + ") values (" + values + ")";

        return sql;
    }

    private static List<String> getSaveValues(Object obj) {
        List<String> values = new ArrayList<String>();
        Field[] fields = obj.getClass().getDeclaredFields();
        try {
            // Each value becomes its string form with every single quote replaced by a hyphen, so
            // O'Neil is stored as O-Neil; any reflective failure makes the whole list null, so the
            // caller skips the object.
            for (Field field : fields) {
                // field values are read through their getters
                Object value = FieldUtils.getFieldGetMethod(obj.getClass(), field).invoke(obj);
                // a null field is stored as SQL NULL
                values.add(value == null ? null : ("" + value).replaceAll("'", "-"));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
        return values;
    }

    /**
     * JDBC parameters are 1-based, so list entry i binds to marker i + 1, and null entries are
     * handed to setString as they are.
     */
    private static void setParams(PreparedStatement ps, List<String> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            ps.setString(i + 1, values.get(i));
        }
    }

    /**
     * Binds WHERE values from parameter index start onward. It returns true without binding when
     * the arrays are null, empty or of different lengths, which is the same test getWhereSQL uses
     * to leave out the WHERE clause, so markers and bindings stay in step. On a bind failure it
     * closes the helper itself and returns false, so callers must not use the helper afterward.
     */
    private static boolean setWhereParams(DBHelper dbHelper, String[] items, String[] values, int start) {
        if (items == null || values == null || (items.length != values.length || items.length == 0)) {
            return true;
        }
        try {
            for (int i = 0; i < values.length; i++) {
                dbHelper.pst.setString(start + i, values[i].replaceAll("'", "-"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
            return false;
        }
        return true;
    }

    /**
     * save battch obj list
     * @param objectList
     * @return
     */
    public static int saveList(List<?> objectList) {
        // An empty list returns -1, the same value a database failure gives, while skipped objects
        // only lower the count.
        if (objectList.size() == 0) {
            return -1;
        }
        // Only the helper's connection is used here; each object gets its own prepared statement,
        // since different classes produce different SQL.
        DBHelper dbHelper = new DBHelper();
        Connection conn = dbHelper.conn;
        int count = 0;
        try {
            // Autocommit is off, so all inserts commit together at the end, and any SQLException
            // rolls back every row inserted so far and returns -1.
            conn.setAutoCommit(false);
            for (Object o : objectList) {
                String sql = getSaveSQL(o, null);
                // Objects whose SQL or values cannot be built are skipped and not counted, so
                // three objects with one unreadable one give a count of 2.
                if (sql == null) {
                    continue;
                }
                List<String> values = getSaveValues(o);
                if (values == null) {
                    continue;
                }
                PreparedStatement ps = conn.prepareStatement(sql);
                setParams(ps, values);
                ps.execute();
                ps.close();
                count++;
            }
            conn.commit();
            dbHelper.close();

        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.rollback();
            dbHelper.close();
            return -1;
        }
        return count;
    }

    /**
     * find easydb objects from table by some filed
     * for example
     *      Student.class as table student
     *      items= name,sex
     *      values=smalle,man
     *      for sql "select * from student where name = 'smalle' and sex = 'man' "
     *
     * @param c
     * @param items
     * @param values
     * @return
     */
    public static <T>List<T> find(Class c, String[] items, String[] values) {
        String tableName = getTableNameByEasyDB(c);
        String sql = "select * from " + tableName;
        // With items {name, sex} and values {smalle, man} the text becomes select * from student
        // where name = ? and sex = ?, and the values are bound to markers 1 and 2.
        sql += getWhereSQL(items, values);
        System.out.println(sql);
        DBHelper dbHelper = new DBHelper(sql);
        // A failed bind has already closed the helper, so an empty list comes back without
        // querying.
        if (!setWhereParams(dbHelper, items, values, 1)) {
            return new ArrayList<T>();
        }
        return query(dbHelper, c);
    }

    public static <T>List<T> find(Class c, String sql) {
        // The SQL text runs as given and nothing is bound to it, so any ? markers in it stay
        // unset.
        DBHelper dbHelper = new DBHelper(sql);
        return query(dbHelper, c);
    }

    /**
     * return list of map with give sql
     * @param sql
     * @return
     */
    public static List<Map<String, Object>> findMap(String sql) {
        // Each row becomes a map from column name to that column's text value.
        DBHelper dbHelper = new DBHelper(sql);
        return queryMap(dbHelper);
    }

    public static boolean update(Class c, String[] setItems, String[] setValues, String[] whereItems, String[] whereValues) {
        // getTableNameByEasyDB instantiates c to find the table name before the update is built.
        return update(getTableNameByEasyDB(c), setItems, setValues, whereItems, whereValues);
    }

    /**
     * update some record
     *
     * @param tableName
     * @param setItems   like set key = value  ,equal to items[i]
     * @param setValues
     * @param whereItems
     * @param whereValues
     * @return
     */
    public static boolean update(String tableName, String[] setItems, String[] setValues, String[] whereItems, String[] whereValues) {
        // Nothing is updated and false is returned unless there is at least one SET column and
        // exactly one value per column.
        if (setItems == null || setItems.length == 0 || setValues == null || setValues.length != setItems.length) {
            return false;
        }
        String sql = "update " + tableName + " set ";
        for (int i = 0; i < setItems.length; i++) {
            String key = setItems[i];
            sql += key + " = ? ,";
        }
        // Drops the last comma, so columns name and age give update student set name = ? ,age = ?
        // before the WHERE text is appended.
        sql = sql.substring(0, sql.length() - 1);
        sql += getWhereSQL(whereItems, whereValues);

        if (sql.endsWith(",")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        System.out.println(sql);
        DBHelper dbHelper = new DBHelper(sql);
        try {
            // SET values take markers 1 to setValues.length, with quotes replaced by hyphens, so
            // with two SET columns the first WHERE value binds to marker 3.
            for (int i = 0; i < setValues.length; i++) {
                dbHelper.pst.setString(i + 1, setValues[i].replaceAll("'", "-"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
            return false;
        }
        if (!setWhereParams(dbHelper, whereItems, whereValues, setValues.length + 1)) {
            return false;
        }
        return doSQL(dbHelper);
    }

    public static boolean execute(String sql) {
        // The raw SQL runs with no bound parameters, and the result only says whether it ran
        // without an SQLException.
        DBHelper dbHelper = new DBHelper(sql);
        return doSQL(dbHelper);
    }

    public static boolean delete(Class c, String[] items, String[] values) {
        return delete(getTableNameByEasyDB(c), items, values);
    }


    /**
     * get class input  table name,EasyDB if class instanceof EasyDB, getTable name method, else get c lowercase
     * @param c
     * @return
     */
    private static String getTableNameByEasyDB(Class c) {
        // The class is instantiated only to ask an EasyDB instance for its table name, so it needs
        // an accessible no-argument constructor; if newInstance throws InstantiationException or
        // IllegalAccessException, or the object is not EasyDB, the lowercased simple class name is
        // used.
        try {
            Object obj = c.newInstance();
            if (obj instanceof EasyDB) {
                return ((EasyDB) obj).getTableName();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return c.getSimpleName().toLowerCase();
    }


    /**
     * remove some records
     *
     * @param tableName
     * @param items     items like items[i]=value
     * @param values
     * @return
     */
    public static boolean delete(String tableName, String[] items, String[] values) {
        // With null, empty or mismatched arrays no WHERE clause is added, so the statement applies
        // to every row of the table.
        String sql = "delete from " + tableName;
        sql += getWhereSQL(items, values);
        System.out.println(sql);
        DBHelper dbHelper = new DBHelper(sql);
        if (!setWhereParams(dbHelper, items, values, 1)) {
            return false;
        }
        return doSQL(dbHelper);
    }


    /**
     * execute is used rather than executeUpdate, so true only means no SQLException occurred, not
     * that any row changed; the helper is closed on both paths.
     */
    private static boolean doSQL(DBHelper dbHelper) {
        try {
            dbHelper.pst.execute();
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
            return false;
        }
        dbHelper.close();
        return true;
    }


    private static String getWhereSQL(String[] items, String[] values) {
        // A single space comes back when the arrays are null, empty or of different lengths, so
        // callers can always append the result.
        String sql = " ";
        if (items == null || values == null || (items.length != values.length || items.length == 0)) {
                return sql;
        }
        sql += " where ";
        for (int i = 0; i < items.length; i++) {
            String key = items[i];
            sql += key + " = ? and ";
        }
        // Cutting the last " and " by its length turns items {a, b} into  where a = ? and b = ?.
        sql = sql.substring(0, sql.length() - " and ".length());
        return sql;
    }

    /**
     * Follows the same rules as getWhereSQL but joins conditions with or, so a row matching any
     * one item and value pair is selected.
     */
    private static String getWhereSQLOr(String[] items, String[] values) {
        String sql = " ";
        if (items == null || values == null || (items.length != values.length || items.length == 0)) {
            return sql;
        }
        sql += " where ";
        for (int i = 0; i < items.length; i++) {
            String key = items[i];
            sql += key + " = ? or ";
        }
        sql = sql.substring(0, sql.length() - " or ".length());
        return sql;
    }

    /*
          get fist later to uppercase
    */
    private static String toFirstLetterUpperCase(String str) {
        // Strings shorter than two characters are returned unchanged; for name the result is Name.
        if (str == null || str.length() < 2) {
            return str;
        }
        String firstLetter = str.substring(0, 1).toUpperCase();
        return firstLetter + str.substring(1, str.length());
    }



    /*
                if get 0 records ,reurn list size equal to 0
    */
    public static <T> List<T> query(DBHelper dbHelper, Class c) {
        // Runs the helper's prepared query and builds one instance of c per row; if an instance
        // cannot be created, the rows built so far are returned.
        List<T> list = new ArrayList<T>();
        try {

            ResultSet ret = dbHelper.pst.executeQuery();
            while (ret.next()) {
                T obj = null;
                try {
                    obj = (T) c.newInstance();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
                if (obj == null) {
                    ret.close();
                    dbHelper.close();
                    return list;
                }
                // Fields of c come first and those of its direct superclass follow; only that one
                // level of inheritance is merged.
                Field[] fields = c.getDeclaredFields();
                Class superClass = c.getSuperclass();
                /**
                 * get inherit field,reset fields
                 */
                if (superClass != null) {
                    Field[] superFields = superClass.getDeclaredFields();
                    Field[] allFields = new Field[fields.length + superFields.length];
                    int i = 0;
                    for (Field field : fields) {
                        allFields[i] = field;
                        i++;
                    }
                    for (Field field : superFields) {
                        allFields[i] = field;
                        i++;
                    }
                    fields = allFields;
                }


                /**
                 * foreach fields and set value
                 */
                for (Field field : fields) {
                    String name = field.getName();
                    // Each field is read by its own name, so every merged field needs a same-named
                    // column; if getString throws, the catch returns only the rows already built,
                    // and concatenation turns a NULL column into the text null.
                    String colValue = "" + ret.getString(name);
                    // a NULL column leaves a String field null and a double, float or long field 0
                    boolean isNull = ret.wasNull();
                    // When FieldUtils returns no method, the field keeps whatever value the new
                    // instance gave it.
                    Method m = FieldUtils.getFieldSetMethod(c, field);

                    if (m != null) {
                        String type = field.getType().getSimpleName();
                        if (type.equalsIgnoreCase("String")) {
                            m.invoke(obj, isNull ? null : colValue);
                        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
                            // An int field treats empty text, or the text null that a NULL column
                            // becomes, as 0.
                            if (colValue.length() == 0 ||colValue.equalsIgnoreCase("null") ) {
                                colValue = "0";
                            }
                            m.invoke(obj, Integer.parseInt(colValue));
                        } else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
                            m.invoke(obj, isNull ? 0 : Double.parseDouble(colValue));
                        } else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
                            m.invoke(obj, isNull ? 0 : Float.parseFloat(colValue));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            // Only the text true in any letter case gives true, so a column
                            // holding 1 sets false.
                            m.invoke(obj, colValue.equalsIgnoreCase("true"));
                        } else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
                            m.invoke(obj, isNull ? 0 : Long.parseLong(colValue));
                        } else {
                            // Any other field type receives the raw text, or null for a NULL
                            // column, so its setter must accept a String.
                            m.invoke(obj, isNull ? null : colValue);
                        }
                    }
                }
                list.add(obj);
            }
            ret.close();
            dbHelper.close();
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            dbHelper.close();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            dbHelper.close();
        }
        return list;
    }


    /**
     * Column names come from the row's metadata and every value is read as text with getString, so
     * numbers and dates reach the map as strings.
     */
    private static List<Map<String, Object>> queryMap(DBHelper dbHelper) {
        List<Map<String, Object>> maps = new ArrayList<>();
        try {
            ResultSet ret = dbHelper.pst.executeQuery();
            while (ret.next()) {
                Map<String, Object> map = new HashMap<>();
                ResultSetMetaData m = ret.getMetaData();
                for (int i = 1; i <= m.getColumnCount(); i++) {
                    map.put(m.getColumnName(i), ret.getString(m.getColumnName(i)));
                }
                maps.add(map);
            }
            ret.close();
            dbHelper.close();
        } catch (SQLException e) {
            e.printStackTrace();
            dbHelper.close();
        }
        return maps;
    }



    public static <T> List<T> findByOr(Class c, String[] items, String[] values) {
        String tableName = getTableNameByEasyDB(c);
        String sql = "select * from " + tableName;
        // Conditions are joined with or, so values {smalle, man} for name and sex select rows
        // matching either one.
        sql += getWhereSQLOr(items, values);
        System.out.println(sql);
        DBHelper dbHelper = new DBHelper(sql);
        if (!setWhereParams(dbHelper, items, values, 1)) {
            return new ArrayList<T>();
        }
        return query(dbHelper, c);
    }

    /**
     * Unlike saveList this is all-or-nothing: catching Exception means a null value list, which
     * makes setParams throw, also rolls back every earlier insert and returns false, while an
     * empty list commits nothing and returns true.
     */
    public static boolean insert(List<?> objs) {
        DBHelper dbHelper = new DBHelper();
        Connection conn = dbHelper.conn;
        try {
            conn.setAutoCommit(false);
            for (Object obj : objs) {
                String sql = getSaveSQL(obj, null);
                PreparedStatement ps = conn.prepareStatement(sql);
                setParams(ps, getSaveValues(obj));
                ps.execute();
                ps.close();
            }
            conn.commit();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            dbHelper.rollback();
            dbHelper.close();
            return false;
        }
        return true;
    }

    /**
     * Runs the raw statements as one JDBC batch in one transaction; null or empty input returns
     * false before any connection is used, and any failure rolls back the whole batch.
     */
    public static boolean doSQLs(List<String> sqls) {
        if (sqls == null || sqls.size() == 0) {
            return false;
        }
        DBHelper dbHelper = new DBHelper();
        Connection conn = dbHelper.conn;
        try {
            conn.setAutoCommit(false);
            Statement st = conn.createStatement();

            for (String sql : sqls) {
                st.addBatch(sql);
            }
            st.executeBatch();
            conn.commit();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            dbHelper.rollback();
            dbHelper.close();
            return false;
        }
        return true;
    }

    public static <T> T findOne(Class c, String sql) {
        // Only the first row is kept, and an empty result gives null.
        List<T> list = find(c, sql);
        if (list.size() == 0) {
            return null;
        }
        return list.get(0);
    }
}
