/*
 * Holds one sqlite_master row: a table name and its CREATE text.
 */
package com.zalrivex.app.dao;

class TableInfo{
    public String tableName="";
    public String tableSql="";
}
