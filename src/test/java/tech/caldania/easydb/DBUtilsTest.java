/*
 * Tests DBUtils and EasyDB against a live database, checking each result against what the tables
 * hold afterwards. Before every test, createTables drops and recreates four tables, so each test
 * starts empty. The nested beans expose their fields through public getters and setters, one bean
 * per table. Helpers build rows, fetch all students and reduce a result to a sorted, comma-joined
 * list of names, so row order never affects an assertion.
 */
package tech.caldania.easydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import tech.caldania.easydb.bean.EasyDB;

/**
 * runs every job of DBUtils and EasyDB against the MariaDB of db.properties
 */
public class DBUtilsTest {

    /**
     * The tests expect rows of this bean to be stored in the student table, one column per field.
     */
    public static class Student {
        private int id;
        private String name;
        private String sex;
        private String password;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getSex() { return sex; }
        public void setSex(String sex) { this.sex = sex; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
    }

    /**
     * getTableName returns "teachers", so saving a Teacher writes there; saveOne checks this by
     * querying teachers for id 7.
     */
    public static class Teacher extends EasyDB {
        private int id;
        private String name;

        @Override
        public String getTableName() { return "teachers"; }
        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * big is declared here rather than in Typed, so everyTypeReadBack also checks that inherited
     * fields are read back.
     */
    public static class Base {
        private long big;

        public long getBig() { return big; }
        public void setBig(long big) { this.big = big; }
    }

    /**
     * Has one field of each kind the mapping must handle: text, primitive and boxed int, double,
     * float and a boolean that uses an is-getter.
     */
    public static class Typed extends Base {
        private String s;
        private int i;
        private Integer boxed;
        private double d;
        private float f;
        private boolean flag;

        public String getS() { return s; }
        public void setS(String s) { this.s = s; }
        public int getI() { return i; }
        public void setI(int i) { this.i = i; }
        public Integer getBoxed() { return boxed; }
        public void setBoxed(Integer boxed) { this.boxed = boxed; }
        public double getD() { return d; }
        public void setD(double d) { this.d = d; }
        public float getF() { return f; }
        public void setF(float f) { this.f = f; }
        public boolean isFlag() { return flag; }
        public void setFlag(boolean flag) { this.flag = flag; }
    }

    private static Student student(int id, String name, String sex) {
        Student s = new Student();
        s.id = id;
        s.name = name;
        s.sex = sex;
        // The password is derived from the id, e.g. id 1 gives "pw1", which findByAnd checks after
        // reading the row back.
        s.password = "pw" + id;
        return s;
    }

    private static Teacher teacher(int id, String name) {
        Teacher t = new Teacher();
        t.id = id;
        t.name = name;
        return t;
    }

    private static List<Student> all() {
        // Null column and value arrays are used throughout as "no condition", returning every
        // student row.
        return DBUtils.find(Student.class, null, null);
    }

    private static String names(List<Student> list) {
        List<String> names = new ArrayList<String>();
        for (Student s : list) {
            names.add(s.name);
        }
        // Sorting first makes the result independent of row order, e.g. rows c, a, b give "a,b,c".
        Collections.sort(names);
        return String.join(",", names);
    }

    private static Object openTransactions() {
        // Counts the InnoDB transactions still open; the tests compare the count with the string
        // "0" because findMap returns column values as strings.
        return DBUtils.findMap("select count(*) n from information_schema.innodb_trx").get(0).get("n");
    }

    @Before
    public void createTables() throws Exception {
        DBHelper dbHelper = new DBHelper();
        Statement st = dbHelper.conn.createStatement();
        String student = " (id INT, name VARCHAR(20), sex VARCHAR(10), password VARCHAR(20))";
        // Dropping and recreating every table means no test sees rows left by another.
        for (String table : new String[] {"student", "student_copy", "teachers", "typed"}) {
            st.execute("drop table if exists " + table);
        }
        st.execute("create table student" + student);
        st.execute("create table student_copy" + student);
        st.execute("create table teachers (id INT, name VARCHAR(20))");
        // flag is VARCHAR(5), so the boolean round-trips through text; big is BIGINT for values
        // beyond int range.
        st.execute("create table typed (s VARCHAR(20), i INT, boxed INT, d DOUBLE, f FLOAT, flag VARCHAR(5), big BIGINT)");
        dbHelper.close();
    }

    private void saveThree() {
        // Rows a and b are "man" and c is "woman"; the find, update and delete tests build on this
        // split.
        DBUtils.saveList(Arrays.asList(student(1, "a", "man"), student(2, "b", "man"), student(3, "c", "woman")));
    }

    @Test
    public void saveOne() {
        assertTrue(DBUtils.save(student(1, "smalle", "man")));
        assertEquals("smalle", names(DBUtils.find(Student.class, new String[] {"name"}, new String[] {"smalle"})));
        assertTrue(DBUtils.save(teacher(7, "li")));
        assertEquals(1, DBUtils.findMap("select * from teachers where id = 7").size());
        assertTrue(DBUtils.save(student(2, "copy", "man"), "student_copy"));
        assertEquals("copy", DBUtils.findMap("select name from student_copy").get(0).get("name"));
        // Saving null returns false and inserts nothing, so student still holds only the first
        // row.
        assertFalse(DBUtils.save(null));
        assertEquals(1, all().size());
        // A default Typed has null s and boxed, and these must be stored as SQL NULL.
        assertTrue(DBUtils.save(new Typed()));
        assertEquals(1, DBUtils.findMap("select * from typed where s is null and boxed is null").size());
    }

    @Test
    public void saveBatch() {
        assertEquals(2, DBUtils.saveList(Arrays.asList(student(1, "a", "man"), student(2, "b", "woman"))));
        assertEquals("a,b", names(all()));
        // An empty list returns -1 rather than 0.
        assertEquals(-1, DBUtils.saveList(new ArrayList<Student>()));
        assertTrue(DBUtils.insert(Arrays.asList(student(3, "c", "man"), student(4, "d", "man"))));
        assertEquals("a,b,c,d", names(all()));
        // The name has 26 characters, over the VARCHAR(20) limit, so inserting this row fails.
        Student tooLong = student(9, "a name over twenty letters", "man");
        // Row 5 comes before the failing row, but the whole batch must be undone, leaving only a,
        // b, c and d, with no transaction left open.
        assertEquals(-1, DBUtils.saveList(Arrays.asList(student(5, "e", "man"), tooLong)));
        assertFalse(DBUtils.insert(Arrays.asList(student(6, "f", "man"), tooLong)));
        assertEquals("0", openTransactions());
        assertEquals("a,b,c,d", names(all()));
    }

    @Test
    public void findByAnd() {
        saveThree();
        // Both conditions must hold: only a is named "a" and is "man".
        List<Student> found = DBUtils.find(Student.class, new String[] {"name", "sex"}, new String[] {"a", "man"});
        assertEquals("a", names(found));
        assertEquals("pw1", found.get(0).password);
        assertEquals(0, DBUtils.find(Student.class, new String[] {"name", "sex"}, new String[] {"a", "woman"}).size());
        assertEquals("a,b,c", names(all()));
    }

    @Test
    public void findByOr() {
        saveThree();
        // Either condition may hold: a matches by name and c matches by sex, giving "a,c".
        assertEquals("a,c", names(DBUtils.findByOr(Student.class, new String[] {"name", "sex"}, new String[] {"a", "woman"})));
    }

    @Test
    public void findBySql() {
        saveThree();
        assertEquals("a,b", names(DBUtils.find(Student.class, "select * from student where sex = 'man'")));
        Student c = DBUtils.findOne(Student.class, "select * from student where id = 3");
        assertEquals("c", c.name);
        assertNull(DBUtils.findOne(Student.class, "select * from student where id = 9"));
    }

    @Test
    public void findMap() {
        saveThree();
        List<Map<String, Object>> rows = DBUtils.findMap("select id, name from student where sex = 'woman'");
        assertEquals(1, rows.size());
        // Numeric columns come back as strings, so id 3 reads "3".
        assertEquals("3", rows.get(0).get("id"));
        assertEquals("c", rows.get(0).get("name"));
    }

    @Test
    public void update() {
        saveThree();
        // Sets two columns on the rows named "a", so both a and c are then "woman".
        assertTrue(DBUtils.update(Student.class, new String[] {"sex", "password"}, new String[] {"woman", "x"}, new String[] {"name"}, new String[] {"a"}));
        assertEquals("a,c", names(DBUtils.find(Student.class, new String[] {"sex"}, new String[] {"woman"})));
        // Only b has id 2 and sex "man", so it is renamed z.
        assertTrue(DBUtils.update("student", new String[] {"name"}, new String[] {"z"}, new String[] {"id", "sex"}, new String[] {"2", "man"}));
        assertEquals("a,c,z", names(all()));
        // Two set columns with a single value must fail and change no row.
        assertFalse(DBUtils.update("student", new String[] {"name", "sex"}, new String[] {"y"}, null, null));
        assertEquals("a,c,z", names(all()));
    }

    @Test
    public void delete() {
        saveThree();
        assertTrue(DBUtils.delete(Student.class, new String[] {"name"}, new String[] {"a"}));
        assertEquals("b,c", names(all()));
        // Only b matches both id 2 and "man", leaving c.
        assertTrue(DBUtils.delete("student", new String[] {"sex", "id"}, new String[] {"man", "2"}));
        assertEquals("c", names(all()));
    }

    @Test
    public void runSql() {
        assertTrue(DBUtils.execute("insert into student (id, name, sex) values (1, 'a', 'man')"));
        assertTrue(DBUtils.doSQLs(Arrays.asList("insert into student (id, name) values (2, 'b')", "update student set sex = 'woman' where id = 2")));
        assertEquals("b", names(DBUtils.find(Student.class, new String[] {"sex"}, new String[] {"woman"})));
        // The second statement fails on a missing table, so the first insert must be rolled back
        // and the names stay "a,b".
        assertFalse(DBUtils.doSQLs(Arrays.asList("insert into student (id, name) values (3, 'c')", "insert into nowhere values (1)")));
        assertEquals("0", openTransactions());
        assertEquals("a,b", names(all()));
        assertFalse(DBUtils.execute("insert into nowhere values (1)"));
    }

    @Test
    public void easyDBOnItself() {
        // Here the bean itself saves, finds, updates and deletes its own rows in teachers.
        Teacher t = teacher(1, "li");
        t.save();
        teacher(2, "wang").save();
        List<Teacher> found = t.find("name", "li");
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).id);
        t.update("name", "zhang", "id", "1");
        Teacher byId = t.findById(1);
        assertEquals("zhang", byId.name);
        t.delete("id", "1");
        assertNull(t.findById(1));
        // findById needs a cast to Teacher to reach the name field.
        assertEquals("wang", ((Teacher) t.findById(2)).name);
    }

    @Test
    public void everyTypeReadBack() {
        Typed t = new Typed();
        t.s = "text";
        t.i = 3;
        t.boxed = 4;
        t.d = 2.5;
        t.f = 1.5f;
        t.flag = true;
        assertTrue(DBUtils.save(t));
        // 1234567890123 is over the int maximum of 2147483647, so it must be read back as a long.
        DBUtils.execute("update typed set big = 1234567890123");
        Typed r = DBUtils.findOne(Typed.class, "select * from typed");
        assertEquals("text", r.s);
        assertEquals(3, r.i);
        assertEquals(Integer.valueOf(4), r.boxed);
        assertEquals(2.5, r.d, 0);
        assertEquals(1.5f, r.f, 0);
        assertTrue(r.flag);
        assertEquals(1234567890123L, r.getBig());
        // After the nulls, s reads back null while the primitive d falls back to 0.
        DBUtils.execute("update typed set s = null, d = null, f = null, big = null");
        Typed n = DBUtils.findOne(Typed.class, "select * from typed");
        assertNull(n.s);
        assertEquals(0, n.d, 0);
    }
}
