/*
 * Base class whose subclasses persist themselves: each method resolves a table name, splits any
 * comma-separated key and value strings into arrays, and hands them to DBUtils.
 */
package tech.caldania.easydb.bean;

import java.util.List;

import tech.caldania.easydb.DBUtils;

public class EasyDB {
    //需要返回一个类对应的表。如果用户没有写该方法的话，应该使用类名作为表名
    public String getTableName(){
        return this.getClass().getSimpleName();
    }

    /**
     * Falls back to the simple class name when an override of getTableName returns null.
     */
    private String tableName(){
        if (getTableName()==null) return this.getClass().getSimpleName();
        return getTableName();
    }

    public void save(){
        DBUtils.save(this,tableName());
    }

    /**
     * Both strings are split on commas into parallel arrays, e.g. "name,age" and "Tom,3" give two
     * keys and two values.
     */
    public void delete(String keys,String values){
        DBUtils.delete(tableName(),keys.split(","),values.split(","));
    }

    public void update(String setKeys,String setValues,String keys,String values){
        DBUtils.update(tableName(),setKeys.split(","),setValues.split(","),keys.split(","),values.split(","));
    }

    public <T> T findById(int id){
        // The id is concatenated directly into the query text.
        return DBUtils.findOne(this.getClass(),"select * from "+tableName()+" where id = "+id);
    }

    /**
     * Passes the runtime subclass type rather than EasyDB.
     */
    public <T> List find(String keys,String values){
        return DBUtils.find(this.getClass(),keys.split(","),values.split(","));
    }
}
